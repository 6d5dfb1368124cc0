package dev.fenlevio.app.data

object Config {
    /**
     * Системное свойство JVM `fenlevio.server` (например, http://127.0.0.1:8080) заменяет origin
     * каждого сервера: так тесты и локальный запуск ходят на сервер-заглушку. Читается при каждом
     * обращении.
     */
    private val server: String? get() = System.getProperty("fenlevio.server")?.trimEnd('/')
    private fun origin(real: String): String = server ?: real

    /** HTTP-origin бэкенда. */
    val BASE_URL: String get() = origin("https://api.example")
    val API_BASE: String get() = "$BASE_URL/api/v2"

    /** WebSocket для realtime. */
    val WS_URL: String get() = (server?.replaceFirst("http", "ws") ?: "wss://msg.corp.example") + "/api/v2/realtime/ws"

    /** Загрузка файлов (multipart). */
    val UPLOAD_URL: String get() = origin("https://uploads.service.example") + "/upload"

    /** Origin для относительных ссылок вложений. */
    val MEDIA_BASE: String get() = origin("https://msg.example")

    /** Почта. */
    val MAIL_BASE: String get() = origin("https://mail.example") + "/exampleorg"

    /** Seafile. */
    val FILES_BASE: String get() = origin("https://files.example")

    /** OpenProject (API v3 и выдача OAuth-токенов). */
    val OP_BASE: String get() = origin("https://projects.example")
}
