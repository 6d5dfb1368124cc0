/*
 * Builds the context menu for one entry inside the caller's column. Each item passes the click to
 * an action helper, along with the shared holders it writes, such as menuKey, loading, error and
 * the request holders the screen reads. Which items appear depends on whether the entry is a file,
 * whether it can be written, and whether decoy mode is on.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.SeaMainItemMenu(
    entry: SfEntry,
    star: Boolean,
    scope: CoroutineScope,
    api: SeafileApi,
    full: String,
    context: Context,
    decoyMode: Boolean,
    app: AppState,
    repoRO: MutableState<Boolean>,
    menuKey: MutableState<String>,
    starred: MutableState<Set<String>>,
    repoId: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    path: MutableState<String>,
    shareLink: MutableState<String>,
    fileDecoy: State<Set<String>>,
    deleteReq: MutableState<SfRename?>,
    renameReq: MutableState<SfRename?>,
    pickReq: MutableState<SfPickReq?>,
    tagsFor: MutableState<Pair<String, String>?>,
    propsFor: MutableState<Pair<SfEntry, String>?>,
    histFor: MutableState<Pair<String, String>?>,
    histData: MutableState<List<JSONObject>>
) {
    // Both the library and the entry must be writable; otherwise delete, rename, move and copy are
    // left out.
    val canEdit = !repoRO.value && !entry.readOnly
    val starLabel = if (star) "Снять отметку" else "Отметить"
    // remember keeps one handler across recompositions and builds a new one only when a listed key
    // changes; every item below follows the same pattern.
    FenlevioMenuItem(starLabel, onClick = remember(scope, api, full) { starToggleAction(full, menuKey, api, starred, repoId, scope, loading, error) })
    if (!entry.isDir) FenlevioMenuItem("Скачать", onClick = remember(scope, api, context, entry) { downloadAction(entry, menuKey, api, repoId, path, context, scope, loading, error) })
    FenlevioMenuItem("Общий доступ", onClick = remember(scope, api, full) { ShareLinkAction(full, menuKey, api, repoId, shareLink, scope, loading, error) })
    // The decoy toggle is offered only outside decoy mode.
    if (!decoyMode) {
        // Decoy marks are stored per library as repo id, a space, then path, so repo "r1" with
        // "/a.txt" is looked up as "r1 /a.txt".
        val isDecoy = fileDecoy.value.contains(repoId.value + " " + full)
        FenlevioMenuItem(if (isDecoy) "Убрать из двойного дна" else "Показывать в двойном дне", onClick = remember(app, full) { ToggleDecoyAction(app, full, menuKey, repoId) })
    }
    if (canEdit) FenlevioMenuItem("Удалить", destructive = true, onClick = remember(full, entry) { DeleteRequestAction(full, entry, menuKey, deleteReq) })
    if (canEdit) FenlevioMenuItem("Переименовать", onClick = remember(full, entry) { RenameRequestAction(full, entry, menuKey, renameReq) })
    if (canEdit) FenlevioMenuItem("Переместить", onClick = remember(full, entry) { PickRequestAction(full, entry, menuKey, pickReq) })
    // Copy differs from move only in using the flagged pick request.
    if (canEdit) FenlevioMenuItem("Копировать", onClick = remember(full, entry) { PickRequestFlaggedAction(full, entry, menuKey, pickReq) })
    // Tags and history, like download, are offered only for files, not folders.
    if (!entry.isDir) FenlevioMenuItem("Теги", onClick = remember(full, entry) { TagsForAction(full, entry, menuKey, tagsFor) })
    FenlevioMenuItem("Свойства", onClick = remember(entry, full) { propsAction(entry, full, menuKey, propsFor) })
    if (!entry.isDir) FenlevioMenuItem("История", onClick = remember(scope, api, full, entry) { historyAction(full, entry, menuKey, histFor, histData, api, repoId, scope, loading, error) })
}
