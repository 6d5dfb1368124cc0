/*
 * Aggregate announcement reach: audience size, opened and completed counts, plus per-user rows.
 */
package dev.fenlevio.app.data

data class AnnouncementStatsData(
    val audienceSize: Int,
    val opened: Int,
    val completed: Int,
    val users: List<AnnouncementUserStat>,
)
