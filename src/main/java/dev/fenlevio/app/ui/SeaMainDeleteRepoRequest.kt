package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SfRepo

/** Requests deletion of a library and closes the menu. */
class SeaMainDeleteRepoRequest(
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
    private val deleteReq: androidx.compose.runtime.MutableState<SfRename?>,
) {
    fun invoke() {
        menuKey.value = ""
        // Setting deleteReq is the whole request, and it is built from r's id and name.
        deleteReq.value = SfRename(r.id, r.name, true, true)
    }
}
