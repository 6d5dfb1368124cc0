package dev.fenlevio.app.ui

import androidx.compose.runtime.Composable
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.ChatSummary

// Placeholder until its own issue lands: AppRoot calls this screen, whose file waits in src/pending.
@Composable
fun GroupCreateScreen(app: AppState, onBack: () -> Unit, onCreated: (ChatSummary) -> Unit) {}
