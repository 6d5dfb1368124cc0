package dev.fenlevio.app.update

/** Доступная версия приложения: номер, подпись, заметки, адрес APK и его sha256 (hex). */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val url: String,
    val sha256: String,
)
