package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import kotlinx.coroutines.CoroutineScope

// Menu action: closes the entry menu and shares the entry at the given path.
internal class ShareLinkAction(
    private val full: String,
    private val menuKey: MutableState<String>,
    private val api: SeafileApi,
    private val repoId: MutableState<String>,
    private val shareLink: MutableState<String>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The menu key is cleared before the share starts, so the menu closes without waiting for
        // the share link result.
        setMenuKey(menuKey, "")
        seaMainDoShare(api, repoId, shareLink, scope, loading, error, full)
    }
}
