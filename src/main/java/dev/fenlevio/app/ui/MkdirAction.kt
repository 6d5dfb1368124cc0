package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.data.SfEntry

/**
 * Creates the folder [name] under the current path of the current library in
 * SeaMain and reloads the directory listing.
 */
internal class MkdirAction(
    private val api: SeafileApi,
    private val repoId: MutableState<String>,
    private val path: MutableState<String>,
    private val name: String,
    private val entries: MutableState<List<SfEntry>>,
) : suspend () -> Unit
{
    override suspend fun invoke()
    {
        // The repo and path are read at call time, so the folder goes under the current location.
        api.mkdir(repoId.value, sfChild(path.value, name))
        // The reload runs only after mkdir returns, so a throwing mkdir skips it.
        entries.value = api.listDir(repoId.value, path.value)
    }
}
