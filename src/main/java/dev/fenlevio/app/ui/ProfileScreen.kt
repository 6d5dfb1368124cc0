package dev.fenlevio.app.ui

import androidx.compose.runtime.Composable
import dev.fenlevio.app.AppState

// Placeholder until its own issue lands: AppRoot calls this screen, which is not written yet.
@Composable
fun ProfileScreen(app: AppState, onBack: () -> Unit, onLogout: () -> Unit) {}
