/*
 * Callback that stores the given URL in the viewer state, replacing any previous value.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

internal class SetViewerUrl(
    private val viewerUrlState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(url: String) {
        viewerUrlState.value = url
    }
}
