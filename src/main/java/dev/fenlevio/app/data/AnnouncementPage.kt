package dev.fenlevio.app.data

/** Страница объявления: текст, изображение и вид страницы */
data class AnnouncementPage(val text: String, val imageUrl: String, val kind: String)
