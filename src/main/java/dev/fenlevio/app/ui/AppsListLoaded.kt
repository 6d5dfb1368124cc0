/*
 * Wraps list-screen state in an object that can be called with a freshly loaded list; each call
 * passes all nine captured values, then the list, to appsListLoaded. That function writes only
 * four of them: apps, page, error and loading. scope, context, appState, selected and query pass
 * through untouched, so a selection or search text survives a reload.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.fenlevio.app.AppState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class AppsListLoaded(
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val apps: MutableState<List<JSONObject>>,
    val scope: CoroutineScope,
    val context: Context,
    val appState: AppState,
    val selected: MutableState<JSONObject?>,
    val query: MutableState<String>,
    val page: MutableState<Int>
) : Function1<List<JSONObject>, Unit> {
    override fun invoke(list: List<JSONObject>) {
        appsListLoaded(loading, error, apps, scope, context, appState, selected, query, page, list)
    }
}

/**
 * Цель [AppsListLoaded]; ни один экран её не строит. Загруженный список заменяет прежний: с
 * первой страницы, без ошибки.
 */
internal fun appsListLoaded(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    apps: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    context: Context,
    appState: AppState,
    selected: MutableState<JSONObject?>,
    query: MutableState<String>,
    page: MutableState<Int>,
    list: List<JSONObject>,
) {
    apps.value = list
    // For example, a user on page 3 before the load sees page 0 afterwards, even if the new list
    // is just as long.
    page.value = 0
    error.value = null
    // Loading is switched off only after the list, page and error have been set.
    loading.value = false
}
