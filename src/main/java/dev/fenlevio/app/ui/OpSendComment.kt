package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * «Отправить» комментарий: wpId — id задачи, comment — черновик, replyTo — на что отвечаем, activities —
 * её активность.
 */
class OpSendComment(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val activities: MutableState<List<JSONObject>>,
    val replyTo: MutableState<Pair<String, String>?>,
    val api: OpApi,
    val wpId: Int,
    val comment: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        opSendComment(scope, busy, error, activities, replyTo, api, wpId, comment)
    }
}
