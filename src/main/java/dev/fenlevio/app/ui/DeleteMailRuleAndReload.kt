/*
 * Deletes a mail rule, then reloads the rules screen.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

import dev.fenlevio.app.data.MailApi
import dev.fenlevio.app.data.MailFolder
import dev.fenlevio.app.data.MailRule

import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteMailRuleAndReload(api: MailApi, rule: MailRule, scope: CoroutineScope, error: MutableState<String?>, rules: MutableState<List<MailRule>>, folders: MutableState<List<MailFolder>>) {
    // Any delete failure is swallowed without touching error, so the reload always runs.
    runCatching { api.deleteRule(rule.id) }
    reloadMailRulesScreen(scope, error, api, rules, folders)
}
