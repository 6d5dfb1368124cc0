package dev.fenlevio.app.ui

import dev.fenlevio.app.data.OpApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Loads the activities of work package [wpId], as used when OpTaskDetail
 * reloads its activity list.
 */
internal class ActivitiesLoader(
    private val api: OpApi,
    private val wpId: Int,
) : suspend (CoroutineScope) -> List<JSONObject>
{
    /**
     * The scope is unused; the list comes straight from api.activities for the fixed wpId.
     */
    override suspend fun invoke(scope: CoroutineScope): List<JSONObject> =
        api.activities(wpId)
}
