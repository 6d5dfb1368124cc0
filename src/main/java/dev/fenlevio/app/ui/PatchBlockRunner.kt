package dev.fenlevio.app.ui

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Runs the patch [block] of OpTaskDetail inside a coroutine scope and
 * returns the resulting work package.
 */
internal class PatchBlockRunner(
    private val block: suspend () -> JSONObject,
) : suspend (CoroutineScope) -> JSONObject
{
    // The scope argument is ignored; the block runs in the caller's coroutine context.
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        block()
}
