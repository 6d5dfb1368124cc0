/*
 * Wraps a suspend lambda as an invokable object; invoking it runs the block.
 */
package dev.fenlevio.app.ui

@Suppress("unused")
private class RunBlock(private val block: suspend () -> Unit) {
    suspend operator fun invoke() {block()}
}
