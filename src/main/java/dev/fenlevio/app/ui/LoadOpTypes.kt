/*
 * Fetches the types list from the API and stores it in the given state.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.OpApi

import org.json.JSONObject

internal suspend fun loadOpTypes(api: OpApi, types: MutableState<List<JSONObject>>) {
    types.value = api.types()
}
