package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry
import dev.fenlevio.app.data.SfRepo

/**
 * Deletes the library or entry described by [rq] in SeaMain and reloads the
 * matching listing.
 */
internal class SeaDeleteAction(
    private val api: SeafileApi,
    private val rq: SfRename,
    private val repoId: MutableState<String>,
    private val path: MutableState<String>,
    private val repos: MutableState<List<SfRepo>>,
    private val entries: MutableState<List<SfEntry>>,
) : suspend () -> Unit
{
    override suspend fun invoke()
    {
        // For a library, rq.path goes to deleteRepo as its identifier, while entries use the
        // current repoId.
        if(rq.isRepo)
            api.deleteRepo(rq.path)
        else
            api.deleteEntry(repoId.value, rq.path, rq.isDir)

        // refresh the listing either way
        if(rq.isRepo)
            // The refresh follows the delete, so a throwing delete leaves the old listing in
            // place.
            repos.value = api.repos()
        else
            entries.value = api.listDir(repoId.value, path.value)
    }
}
