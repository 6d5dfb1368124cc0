/*
 * Holds one announcement as the admin side sees it, with its opened and completed counts.
 */
package dev.fenlevio.app.data

data class AdminAnnouncement(
    val id: String,
    val title: String,
    val pages: List<AnnouncementPage>,
    val published: Boolean,
    val active: Boolean,
    val createdAt: String,
    val opened: Int,
    val completed: Int,
)
