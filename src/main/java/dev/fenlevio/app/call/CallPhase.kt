package dev.fenlevio.app.call

/** Фаза звонка: от вызова до короткого экрана «завершён». */
enum class CallPhase { IDLE, OUTGOING, INCOMING, CONNECTING, CONNECTED, ENDED }
