/*
 * Replaces the entry list with the listing of directory p in library rid, reading both states each
 * time it is invoked.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry

@Suppress("unused")
private class LoadDirEntries(
    private val api: SeafileApi,
    private val rid: MutableState<String>,
    private val p: MutableState<String>,
    private val entries: MutableState<List<SfEntry>>,
) {
    suspend operator fun invoke() {entries.value = api.listDir(rid.value, p.value)}
}
