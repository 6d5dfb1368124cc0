package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import dev.fenlevio.app.data.SfRepo

/**
 * Renames the library or entry described by [rq] to [name] in SeaMain and
 * reloads the matching listing.
 */
internal class SeaRenameAction(
    private val api: SeafileApi,
    private val rq: SfRename,
    private val name: String,
    private val repoId: MutableState<String>,
    private val path: MutableState<String>,
    private val repos: MutableState<List<SfRepo>>,
    private val entries: MutableState<List<SfEntry>>,
) : suspend () -> Unit
{
    override suspend fun invoke()
    {
        // For a library, rq.path is passed to renameRepo as its identifier, and repoId is not
        // used.
        if(rq.isRepo)
            api.renameRepo(rq.path, name)
        else
            api.rename(repoId.value, rq.path, name, rq.isDir)

        // refresh the listing either way
        if(rq.isRepo)
            // The same isRepo test picks the reload, refreshing either the libraries or the
            // current directory after the rename completes.
            repos.value = api.repos()
        else
            entries.value = api.listDir(repoId.value, path.value)
    }
}
