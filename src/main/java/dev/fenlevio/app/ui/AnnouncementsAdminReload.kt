package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.fenlevio.app.data.AnnouncementApi
import kotlinx.coroutines.CoroutineScope

public class AnnouncementsAdminReload(
    public val items: SnapshotStateList<*>,
    public val stats: SnapshotStateList<*>,
    public val scope: CoroutineScope,
    public val state: MutableState<*>,
    public val showCreate: MutableState<*>,
    public val showStats: MutableState<*>,
    public val statTitle: MutableState<*>,
    public val api: AnnouncementApi,
    public val ok: Function0<Unit>,
) : Function0<Unit> {

    /**
     * Forwards the captured values in constructor order. Several share the type MutableState<*>,
     * so a swapped order still compiles but passes the wrong state.
     */
    override fun invoke(): Unit = announcementsAdminReload(
        items, stats, scope, state, showCreate, showStats, statTitle, api, ok
    )
}
