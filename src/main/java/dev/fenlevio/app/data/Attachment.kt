package dev.fenlevio.app.data

import org.json.JSONObject

/**
 * Универсальное вложение (картинка / аудио / видео / файл) в content обычного сообщения.
 * Кодирование — префикс + JSON.
 */
object Attachment {
    const val PREFIX = "[[attachment]]"

    data class Parsed(
        val kind: String,          // image | audio | file | video
        val name: String,
        val url: String,           // абсолютный
        val caption: String,
        val dur: Int = 0,          // длительность, 0 — не задана
    )

    /** Относительный путь → полный URL. Абсолютный пропускаем как есть. */
    fun absoluteUrl(url: String): String =
        if (url.startsWith("http")) url
        else Config.MEDIA_BASE + if (url.startsWith("/")) url else "/$url"

    fun build(kind: String, name: String, url: String, caption: String = "", dur: Int = 0): String {
        val o = JSONObject()
            .put("kind", kind)
            .put("name", name)
            .put("url", absoluteUrl(url))
            .put("caption", caption)
        // Zero or negative dur is omitted; parse reads a missing dur back as 0.
        if (dur > 0) o.put("dur", dur)
        return PREFIX + o.toString()
    }

    /** Вернёт Parsed, если content — вложение, иначе null. */
    fun parse(content: String): Parsed? {
        if (!content.startsWith(PREFIX)) return null
        // Malformed JSON after the prefix yields null instead of throwing.
        return runCatching {
            val o = JSONObject(content.removePrefix(PREFIX))
            val url = o.optString("url")
            val nameField = o.optString("name")
            // Returns from parse itself, since runCatching is inline; a blank url means it is not
            // treated as an attachment.
            if (url.isBlank()) return null
            // kind: явный из JSON, иначе — по расширению из name/url.
            val kind = o.optString("kind").ifBlank {
                inferKind(nameField.ifBlank { url })
            }
            Parsed(
                kind = kind,
                name = nameField,
                url = absoluteUrl(url),
                caption = o.optString("caption"),
                dur = o.optInt("dur", 0),
            )
        }.getOrNull()
    }

    private fun inferKind(nameOrUrl: String): String {
        // Query is dropped and only the last path segment kept, lowercased, so "/a/B.JPG?x=1"
        // gives "b.jpg" and counts as image; anything unmatched is "file".
        val ext = nameOrUrl.substringBefore('?').substringAfterLast('/').lowercase()
        return when {
            listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".heic", ".bmp").any(ext::endsWith) -> "image"
            listOf(".m4a", ".mp3", ".ogg", ".oga", ".opus", ".wav", ".aac", ".amr").any(ext::endsWith) -> "audio"
            listOf(".mp4", ".mov", ".webm", ".mkv", ".3gp", ".avi").any(ext::endsWith) -> "video"
            else -> "file"
        }
    }
}
