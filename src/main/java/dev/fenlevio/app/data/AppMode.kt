package dev.fenlevio.app.data

/** В каком режиме запущено приложение. */
enum class AppMode {
    /** Обычный режим. */
    NORMAL,

    /** Режим-приманка. */
    DECOY,
}
