package dev.fenlevio.app.ui

import androidx.compose.runtime.Composable
import dev.fenlevio.app.AppState

// Placeholder until its own issue lands: AppRoot calls this screen, whose file waits in src/pending.
@Composable
fun AnnouncementGate(app: AppState) {}
