/*
 * Click handler that runs acceptRequestBody for one chat request in a coroutine on the given
 * scope, passing the chat, request and error states plus the context, so invoke itself returns at
 * once without blocking the caller.
 */
package dev.fenlevio.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatRequest
import dev.fenlevio.app.data.ChatSummary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RequestAcceptAction(
    private val scope: CoroutineScope,
    private val app: AppState,
    private val request: ChatRequest,
    private val chats: MutableState<List<ChatSummary>>,
    private val requests: MutableState<List<ChatRequest>>,
    private val error: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch { acceptRequestBody(app, request, chats, requests, error, context) }
    }
}
