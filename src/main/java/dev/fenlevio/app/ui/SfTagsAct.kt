/*
 * Lets a no-argument suspend block be used where a suspend (CoroutineScope) function is expected;
 * the scope argument is ignored.
 */
package dev.fenlevio.app.ui

import kotlinx.coroutines.CoroutineScope

internal class SfTagsAct(private val block: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        block()
    }
}
