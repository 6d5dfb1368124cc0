package dev.fenlevio.app.ui

/** A rename target: its path, current name, and whether it is a directory and/or a repository. */
data class SfRename(val path: String, val name: String, val isDir: Boolean, val isRepo: Boolean)
