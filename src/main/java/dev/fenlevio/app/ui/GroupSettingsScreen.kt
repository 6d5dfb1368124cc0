package dev.fenlevio.app.ui

import androidx.compose.runtime.Composable
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

// Placeholder until its own issue lands: ChatScreen opens this screen, which is not written yet.
@Composable
fun GroupSettingsScreen(app: AppState, chat: ChatSummary, onBack: () -> Unit, onDeleted: () -> Unit) {}
