package dev.fenlevio.app.ui

import dev.fenlevio.app.data.SfRepo

/** Requests renaming of a library and closes the menu. */
class SeaMainRenameRepoRequest(
    private val r: SfRepo,
    private val menuKey: androidx.compose.runtime.MutableState<String>,
    private val renameReq: androidx.compose.runtime.MutableState<SfRename?>,
) {
    fun invoke() {
        menuKey.value = ""
        // Setting renameReq is the whole request, and it is built from r's id and current name.
        renameReq.value = SfRename(r.id, r.name, true, true)
    }
}
