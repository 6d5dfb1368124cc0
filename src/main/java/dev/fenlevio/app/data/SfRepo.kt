package dev.fenlevio.app.data

/** One library (own or shared). */
data class SfRepo(
    val id: String,
    val name: String,
    val size: Long,
    val mtime: Long,
    val permission: String, // "rw" means writable
    val encrypted: Boolean,
    val owner: String,
    val type: String,
) {
    val readOnly get() = permission != "rw"
    /**
     * Any type outside this set, including an empty one, counts as an own library.
     */
    val shared get() = type in setOf("srepo", "grepo", "shared", "group", "public")
}
