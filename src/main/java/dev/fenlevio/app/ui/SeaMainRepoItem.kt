/*
 * Draws one library row in a lazy list. Its icon, tint and subtitle depend on whether the library
 * is shared, and its star flag depends on a set of id-and-path keys. A click builds an open action
 * from the holders, and the menu passes the same holders to SeaMainRepoActions.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import dev.fenlevio.app.data.SfRepo
import kotlinx.coroutines.CoroutineScope

/** Пункт списка библиотек. */
@Composable
fun LazyItemScope.SeaMainRepoItem(
    repos: List<SfRepo>,
    index: Int,
    scope: CoroutineScope,
    api: SeafileApi,
    starSt: MutableState<Set<String>>,
    menuSt: MutableState<String>,
    repoIdHolder: MutableState<String>,
    repoNameHolder: MutableState<String>,
    repoRoHolder: MutableState<Boolean>,
    pathHolder: MutableState<String>,
    queryHolder: MutableState<String>,
    entriesHolder: MutableState<List<SfEntry>>,
    sharedPaths: MutableState<Set<String>>,
    loadingHolder: MutableState<Boolean>,
    errorHolder: MutableState<String>,
    decoyActive: Boolean,
    app: AppState,
    shareLinkHolder: MutableState<String>,
    decoyProvider: State<Set<String>>,
    deleteReq: MutableState<SfRename?>,
    renameReq: MutableState<SfRename?>,
    transferFor: MutableState<Pair<String, String>?>,
    linksFor: MutableState<Pair<String, String>?>,
    histLimitFor: MutableState<Pair<String, String>?>,
) {
    // index must lie within repos, or the lookup throws. Each click builds a fresh
    // SeaMainOpenRepoAction and invokes it at once. The menu is keyed by repo.id in the same
    // menuSt where entry rows use their path key.
    val repo = repos[index]
    // The star key is the id followed by " /", so id r1 checks "r1 /". Entry rows test the id, a
    // space and their own path in this same starSt set.
    val starred = repo.id + " /" in starSt.value
    // menuSt holds the id of the single row whose menu is open, and "" closes it. A shared
    // library gets the accent tint and a label in front of its size and time.
    SfRow(
        icon = if (repo.shared) Icons.Filled.FolderShared else Icons.Filled.Folder,
        iconTint = if (repo.shared) accent else ink,
        title = repo.name,
        subtitle = (if (repo.shared) "Общий доступ · " else "") +
            sfSize(repo.size) + " · " + sfWhen(repo.mtime),
        thumb = "",
        starred = starred,
        encrypted = repo.encrypted,
        menuOpen = menuSt.value == repo.id,
        onClick = { SeaMainOpenRepoAction(repo, repoIdHolder, repoNameHolder, repoRoHolder, pathHolder, queryHolder, api, entriesHolder, starSt, sharedPaths, scope, loadingHolder, errorHolder).invoke() },
        onMenu = { menuSt.value = repo.id },
        onMenuDismiss = { menuSt.value = "" },
        menu = {
            SeaMainRepoActions(
                repo,
                starred,
                api,
                starSt,
                menuSt,
                scope,
                loadingHolder,
                errorHolder,
                shareLinkHolder,
                decoyProvider,
                decoyActive,
                app,
                deleteReq,
                renameReq,
                transferFor,
                linksFor,
                histLimitFor,
            )
        },
    )
}
