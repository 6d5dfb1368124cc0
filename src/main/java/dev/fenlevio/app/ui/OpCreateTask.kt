package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * «Создать» в диалоге новой задачи: current — проект, newTask — флаг диалога, tasks — задачи проекта, typeHref — href типа.
 */
class OpCreateTask(
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val api: OpApi,
    val current: JSONObject,
    val newTask: MutableState<Boolean>,
    val scope: CoroutineScope,
    val tasks: MutableState<List<JSONObject>>,
    val typeHref: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(subject: String) {
        opCreateTask(loading, error, api, current, newTask, scope, tasks, typeHref, subject)
    }
}
