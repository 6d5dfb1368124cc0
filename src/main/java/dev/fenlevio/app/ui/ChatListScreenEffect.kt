/*
 * Adapts chatListScreenEffect into a Function1 over DisposableEffectScope, the shape a Compose
 * DisposableEffect body takes. Each call forwards the captured lifecycle owner, scope, app state,
 * list states and context, along with the effect scope.
 */
package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary
import kotlinx.coroutines.CoroutineScope

internal class ChatListScreenEffect(
    private val owner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
    private val context: Context
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The result comes straight from chatListScreenEffect, so whatever cleanup runs on disposal is
     * defined there.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult = chatListScreenEffect(owner, scope, app, chats, requests, error, context, effectScope)
}
