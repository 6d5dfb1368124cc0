package dev.fenlevio.app.data

object Config {
    /** HTTP-origin бэкенда. */
    const val BASE_URL = "https://chat.example"
    const val API_BASE = "$BASE_URL/api/v2"

    /** WebSocket для realtime. */
    const val WS_URL = "wss://chat.example/api/v2/realtime/ws"
}
