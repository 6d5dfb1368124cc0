package dev.fenlevio.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import dev.fenlevio.app.data.SfRepo
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * inRepo and decoyMode are plain Booleans fixed when this object is built, so a change needs a
 * new instance; the MutableState fields are read live. fileDecoy is a read-only State, so it is
 * only passed on.
 */
class SeaMainListContent(
    val inRepo: Boolean,
    val decoyMode: Boolean,
    val repos: MutableState<List<SfRepo>>,
    val fileDecoy: State<Set<String>>,
    val scope: CoroutineScope,
    val api: SeafileApi,
    val context: Context,
    val app: AppState,
    val repoId: MutableState<String>,
    val repoName: MutableState<String>,
    val repoRO: MutableState<Boolean>,
    val path: MutableState<String>,
    val query: MutableState<String>,
    val entries: MutableState<List<SfEntry>>,
    val starred: MutableState<Set<String>>,
    val sharedPaths: MutableState<Set<String>>,
    val downloading: MutableState<Set<String>>,
    val menuKey: MutableState<String>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String>,
    val shareLink: MutableState<String>,
    val officeUrl: MutableState<String?>,
    val viewerUrl: MutableState<String>,
    val deleteReq: MutableState<SfRename?>,
    val renameReq: MutableState<SfRename?>,
    val pickReq: MutableState<SfPickReq?>,
    val tagsFor: MutableState<Pair<String, String>?>,
    val propsFor: MutableState<Pair<SfEntry, String>?>,
    val histFor: MutableState<Pair<String, String>?>,
    val histData: MutableState<List<JSONObject>>,
    val transferFor: MutableState<Pair<String, String>?>,
    val linksFor: MutableState<Pair<String, String>?>,
    val histLimitFor: MutableState<Pair<String, String>?>
) : Function1<LazyListScope, Unit> {
    /**
     * Thirty-three captured values precede the LazyListScope; many share MutableState<String> or
     * MutableState<Pair<String, String>?>, so the compiler cannot catch a misordered argument.
     */
    override fun invoke(list: LazyListScope) {
        seaMainListContent(inRepo, decoyMode, repos, fileDecoy, scope, api, context, app, repoId, repoName, repoRO, path, query, entries, starred, sharedPaths, downloading, menuKey, loading, error, shareLink, officeUrl, viewerUrl, deleteReq, renameReq, pickReq, tagsFor, propsFor, histFor, histData, transferFor, linksFor, histLimitFor, list)
    }
}
