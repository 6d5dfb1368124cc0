/*
 * Runs the given suspending block once, directly, and returns afterwards.
 */
package dev.fenlevio.app.ui

internal suspend fun SfDestinationPickerRun(block: suspend () -> Unit) {
    block()
}
