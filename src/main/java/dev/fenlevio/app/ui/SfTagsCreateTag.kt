/*
 * Suspend action that creates a repository tag named tagName with a fixed colour, then reloads the
 * repository's tag list into repoTags so composables reading that state recompose.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState
import dev.fenlevio.app.data.SeafileApi
import org.json.JSONObject

internal class SfTagsCreateTag(
    private val api: SeafileApi,
    private val repoId: String,
    private val tagName: String,
    private val repoTags: MutableState<List<JSONObject>?>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        api.createRepoTag(repoId, tagName, "#E9475A")
        repoTags.value = api.repoTags(repoId)
    }
}
