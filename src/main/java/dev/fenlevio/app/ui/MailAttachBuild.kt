package dev.fenlevio.app.ui

import android.util.Base64
import dev.fenlevio.app.data.MailAttach
import java.io.File

/** Reads the temp attachment file into a base64 [MailAttach]. */
internal fun buildMailAttach(name: String, mime: String, tmp: File): MailAttach {
    // NO_WRAP keeps the whole base64 string on one line, without newlines.
    val b64 = Base64.encodeToString(tmp.readBytes(), Base64.NO_WRAP)
    return MailAttach(name, mime, b64)
}
