/*
 * Value holder pairing a path and name with copy and directory flags.
 */
package dev.fenlevio.app.ui

data class SfPickReq(
    val copy: Boolean,
    val path: String,
    val name: String,
    val isDir: Boolean,
)
