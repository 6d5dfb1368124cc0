package dev.fenlevio.app.data

/** Результат поиска по почте. */
data class MailSearchResult(
    val id: String,
    val folder: String,   // id папки
    val folderRu: String, // русское имя папки
    val from: String,
    val subject: String,
    val date: String,
    val snippet: String,  // фрагмент вокруг совпадения
    val field: String,    // поле, в котором найдено совпадение
)
