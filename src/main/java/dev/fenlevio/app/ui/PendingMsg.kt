package dev.fenlevio.app.ui

import java.util.UUID

/**
 * A message that has been sent but not yet confirmed by the server. It is shown as a
 * temporary bubble until the matching real message arrives.
 */
internal data class PendingMsg(
    val tempId: String = UUID.randomUUID().toString(),
    /** Set for a plain text message. */
    val text: String? = null,
    /** The content used to match the server's message back to this temp bubble. */
    val matchContent: String? = null,
    /** Set (together with [fileName]/[durSec]) for a file attachment instead of text. */
    val attachKind: String? = null,
    val fileName: String = "",
    val durSec: Int = 0,
    /** True while the upload hasn't finished yet. */
    val uploading: Boolean = false,
    /** True when the send didn't go out; the bubble stays and is marked as failed. */
    val failed: Boolean = false,
)
