/*
 * Adds a mail rule through the API, then reloads the rules screen either way.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFolder
import dev.fenlevio.app.data.MailRule

import kotlinx.coroutines.CoroutineScope

internal suspend fun addMailRuleAndReload(api: MailApi, field: String, value: String, action: String, target: String, error: MutableState<String?>, scope: CoroutineScope, rules: MutableState<List<MailRule>>, folders: MutableState<List<MailFolder>>) {
    // A failure is caught, not thrown; its message, or a fallback text if null, goes into error.
    runCatching { api.addRule(field, value, action, target) }.onFailure { e ->
        error.value = e.message ?: "Ошибка"
    }
    reloadMailRulesScreen(scope, error, api, rules, folders)
}
