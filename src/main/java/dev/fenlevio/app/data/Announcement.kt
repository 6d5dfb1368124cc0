package dev.fenlevio.app.data

/** Серверное объявление. */
data class Announcement(val id: String, val title: String, val pages: List<AnnouncementPage>, val ctaLink: String)
