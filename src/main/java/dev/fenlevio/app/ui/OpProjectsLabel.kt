package dev.fenlevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Section label: top-level projects when nothing is open, otherwise subprojects.
 */
@Composable
fun LazyItemScope.OpProjectsLabel(
    current: JSONObject?,
) {
    // A null current means the root level is shown.
    OpSectionLabel(if (current == null) "Проекты" else "Подпроекты")
}
