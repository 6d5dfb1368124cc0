package dev.fenlevio.app.ui

/**
 * Data class, so equality compares all four fields.
 */
data class SfPickReq(
    val copy: kotlin.Boolean,
    val path: kotlin.String,
    val name: kotlin.String,
    val isDir: kotlin.Boolean,
)
