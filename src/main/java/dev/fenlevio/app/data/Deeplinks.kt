/*
 * Parses and builds fenlevio links. parse accepts four prefix spellings, splits what follows at
 * the first slash, and rejects unknown types or empty parts. The builders always emit the
 * double-slash form and base64url-encode file and folder URLs, which dec reverses.
 */
package dev.fenlevio.app.data

import android.util.Base64

/**
 * Формат: `fenlevio://<type>/<arg>`. Типы: user|group|chat|file|folder. arg для file/folder
 * — base64url(UTF-8) от URL (слэши в URL иначе ломают путь).
 */
object Deeplinks {
    const val SCHEME = "fenlevio"
    private val TYPES = setOf("user", "group", "chat", "file", "folder")

    fun parse(raw: String?): Deeplink? {
        val s = (raw ?: "").trim()
        val body = when {
            s.startsWith("fenlevio://") -> s.removePrefix("fenlevio://")
            s.startsWith("fenlevio:/") -> s.removePrefix("fenlevio:/")
            s.startsWith("fenlevio:") -> s.removePrefix("fenlevio:")
            s.startsWith("fenlevio/") -> s.removePrefix("fenlevio/")
            else -> return null
        }
        val i = body.indexOf('/')
        if (i <= 0 || i == body.length - 1) return null
        val type = body.substring(0, i).lowercase()
        val arg = body.substring(i + 1).trim()
        if (type !in TYPES || arg.isBlank()) return null
        return Deeplink(type, arg)
    }

    /** Текст целиком — одна deeplink-ссылка. */
    fun isLinkOnly(raw: String?): Boolean {
        val s = (raw ?: "").trim()
        return parse(s) != null && !s.contains(' ') && !s.contains('\n')
    }

    fun user(login: String) = "$SCHEME://user/$login"
    fun group(chatId: String) = "$SCHEME://group/$chatId"
    fun file(url: String) = "$SCHEME://file/${enc(url)}"
    fun folder(url: String) = "$SCHEME://folder/${enc(url)}"

    fun enc(s: String) =
        Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Декодировать arg обратно в URL; при ошибке вернуть как есть. */
    fun dec(arg: String): String = runCatching {
        // When decoding throws, runCatching falls back to returning the argument unchanged.
        String(Base64.decode(arg, Base64.URL_SAFE), Charsets.UTF_8)
    }.getOrDefault(arg)
}
