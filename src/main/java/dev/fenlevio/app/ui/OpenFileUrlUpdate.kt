/*
 * Stores the given file URL into the shared officeUrl state when invoked.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.MutableState

internal class OpenFileUrlUpdate(
    private val fileUrl: String,
    private val officeUrl: MutableState<String?>,
) {
    suspend operator fun invoke() {officeUrl.value = fileUrl}
}
