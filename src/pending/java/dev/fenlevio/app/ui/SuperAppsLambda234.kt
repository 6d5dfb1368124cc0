package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * loggedIn and refreshing are plain Booleans fixed when this object is built, so a change needs a
 * new instance; the MutableState fields are read live. libraryState is a read-only State, so it is
 * only passed on.
 */
class SuperAppsLambda234(
    val loggedIn: Boolean,
    val showDialog: MutableState<Boolean>,
    val refreshing: Boolean,
    val libraries: MutableState<List<JSONObject>>,
    val libraryState: State<Triple<String, String, String>>,
    val scope: CoroutineScope,
    val api: SeafileApi,
    val selectedLib: MutableState<JSONObject?>,
    val currentPath: MutableState<String?>,
    val entries: MutableState<List<Any?>>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val query: MutableState<String>,
    val sortOrder: MutableState<String>,
    val pageIndex: MutableState<Int>,
    val dirty: MutableState<Boolean>,
    val selectedEntry: MutableState<Any?>,
    val appState: AppState,
    val uploadQueue: MutableState<List<Any?>>,
    val uploadProgress: MutableState<Int>,
    val pendingDelete: MutableState<Any?>,
    val renameTarget: MutableState<Any?>,
    val moveTarget: MutableState<Any?>,
    val shareTarget: MutableState<Any?>,
    val context: Context,
    val newFolderName: MutableState<String>,
    val newFileName: MutableState<String>,
    val busy: MutableState<Boolean>,
    val snackbar: MutableState<String?>,
    val expanded: MutableState<Boolean>,
    val menuTarget: MutableState<Any?>,
    val listState: MutableState<LazyListState?>,
    val lastRefresh: MutableState<String?>
) : Function1<LazyListScope, Unit> {
    /**
     * Thirty-three captured values precede the LazyListScope; many share MutableState<Any?> or
     * MutableState<String?>, so the compiler cannot catch a misordered argument.
     */
    override fun invoke(p1: LazyListScope) {
        return superAppsLambda234(loggedIn, showDialog, refreshing, libraries, libraryState, scope, api, selectedLib, currentPath, entries, loading, error, query, sortOrder, pageIndex, dirty, selectedEntry, appState, uploadQueue, uploadProgress, pendingDelete, renameTarget, moveTarget, shareTarget, context, newFolderName, newFileName, busy, snackbar, expanded, menuTarget, listState, lastRefresh, p1)
    }
}
