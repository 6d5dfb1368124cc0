package dev.fenlevio.app.data

/** One file or folder entry. */
data class SfEntry(
    val isDir: Boolean,
    val name: String,
    val size: Long,
    val mtime: Long,
    val permission: String, // "rw" means writable
    val starred: Boolean,
) {
    /**
     * Any value other than exactly "rw" is read-only, including an empty one.
     */
    val readOnly get() = permission != "rw"
}
