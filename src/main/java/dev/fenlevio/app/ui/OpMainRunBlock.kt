package dev.fenlevio.app.ui

import kotlinx.coroutines.CoroutineScope

// Wraps a suspend block as a coroutine body.
internal fun runBlock(block: suspend () -> Unit): suspend CoroutineScope.() -> Unit = { block() }
