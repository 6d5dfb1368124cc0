/*
 * One user's progress on an announcement: status, pages seen and dwell time in milliseconds.
 */
package dev.fenlevio.app.data

data class AnnouncementUserStat(
    val login: String,
    val displayName: String,
    val status: String,
    val pagesSeen: Int,
    val dwellMs: Long,
)
