/*
 * Groups three text strings for one message: a quote, a forwarded part and a body.
 */
package dev.fenlevio.app.ui

internal data class Decorated(
    val quote: String,
    val forwarded: String,
    val body: String,
)
