/*
 * Draws one row of a library's file list inside a lazy list and wires its click and menu to shared
 * screen state. Each flag on the row comes from whether a path key built for this entry is in a
 * shared set. Opening the entry is handed to openEntry, and the menu to SeaMainItemMenu, which
 * both get the same holders. Because the holder values are read during composition, rows recompose
 * when those holders change.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Context
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Пункт списка записей. */
@Composable
fun LazyItemScope.SeaMainEntryItem(
    entries: List<SfEntry>,
    index: Int,
    scope: CoroutineScope,
    api: SeafileApi,
    ctx: Context,
    pathHolder: MutableState<String>,
    queryHolder: MutableState<String>,
    repoIdHolder: MutableState<String>,
    entriesHolder: MutableState<List<SfEntry>>,
    sharedPaths: MutableState<Set<String>>,
    downloading: MutableState<Set<String>>,
    menuSt: MutableState<String>,
    starSt: MutableState<Set<String>>,
    loadingHolder: MutableState<Boolean>,
    errorHolder: MutableState<String>,
    officeUrl: MutableState<String?>,
    viewerUrl: MutableState<String>,
    decoyActive: Boolean,
    app: AppState,
    repoRoHolder: MutableState<Boolean>,
    shareLinkHolder: MutableState<String>,
    decoyProvider: State<Set<String>>,
    deleteReq: MutableState<SfRename?>,
    renameReq: MutableState<SfRename?>,
    pickReq: MutableState<SfPickReq?>,
    tagsFor: MutableState<Pair<String, String>?>,
    propsFor: MutableState<Pair<SfEntry, String>?>,
    histFor: MutableState<Pair<String, String>?>,
    histData: MutableState<List<JSONObject>>,
) {
    // index must be within entries, or the lookup throws.
    val entry = entries[index]
    // child is this row's key in sharedPaths, downloading and menuSt, so those sets only match
    // keys built the same way from pathHolder and the name.
    val child = sfChild(pathHolder.value, entry.name)
    val starred = repoIdHolder.value + " " + child in starSt.value
    // Folders get a fixed label, files size and time; thumb is empty and encrypted false for every
    // entry. The menu reuses the starred flag computed above.
    SfRow(
        icon = if (entry.isDir) Icons.Filled.Folder else sfFileIcon(entry.name),
        iconTint = if (child in sharedPaths.value) accent else ink,
        title = entry.name,
        subtitle = if (entry.isDir) "Папка" else sfSize(entry.size) + " · " + sfWhen(entry.mtime),
        thumb = "",
        starred = starred,
        encrypted = false,
        downloaded = child in downloading.value,
        menuOpen = menuSt.value == child,
        onClick = {
            openEntry(entry, pathHolder, queryHolder, api, repoIdHolder, entriesHolder, starSt, sharedPaths, scope, loadingHolder, errorHolder, ctx, officeUrl, downloading, viewerUrl)
        },
        onMenu = { menuSt.value = child },
        onMenuDismiss = { menuSt.value = "" },
        menu = {
            SeaMainItemMenu(
                entry,
                starred,
                scope,
                api,
                child,
                ctx,
                decoyActive,
                app,
                repoRoHolder,
                menuSt,
                starSt,
                repoIdHolder,
                loadingHolder,
                errorHolder,
                pathHolder,
                shareLinkHolder,
                decoyProvider,
                deleteReq,
                renameReq,
                pickReq,
                tagsFor,
                propsFor,
                histFor,
                histData,
            )
        },
    )
}
