package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.fenlevio.app.data.OpApi
import org.json.JSONObject

/**
 * Project row with its number of direct subprojects; opening it pushes the project
 * onto the navigation stack and clears the search query.
 */
@Composable
fun LazyItemScope.OpProjectItem(
    items: List<JSONObject>,
    index: Int,
    allProjects: MutableState<List<JSONObject>>,
    stack: MutableState<List<JSONObject>>,
    query: MutableState<String>,
) {
    val p = items[index]
    // Counts direct children only: with A → B → C, A has one subproject.
    val sub = allProjects.value.count { OpApi.parentIdOf(it) == OpApi.idOf(p) }
    // remember(p) keeps the same callback until another project fills this row.
    val onOpen: () -> Unit = remember(p) {
        {
            stack.value = stack.value + p
            query.value = ""
        }
    }
    OpProjectRow(p, sub, onOpen)
}
