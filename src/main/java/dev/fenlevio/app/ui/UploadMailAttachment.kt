package dev.fenlevio.app.ui

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import java.io.File

/** Выгружает файл в первую доступную для записи библиотеку и возвращает ссылку на него. */
internal suspend fun uploadMailAttachment(app: AppState, tmp: File, name: String): String {
    val api = SeafileApi(app.chatPrefs.getStr("sf_token"))
    // Picks the first library that allows writing; if there is none, throws, and the caller shows
    // the message.
    val repo = api.repos().firstOrNull { !it.readOnly }?.id ?: throw RuntimeException(
        "Нет доступной библиотеки в «Файлах»")
    api.upload(repo, "/", tmp) { _ -> }
    return api.createShareLink(repo, "/" + tmp.name)
}
