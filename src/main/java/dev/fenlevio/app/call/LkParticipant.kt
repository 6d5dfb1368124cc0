/*
 * Immutable snapshot of one participant, as rebuilt on each refresh.
 */
package dev.fenlevio.app.call

data class LkParticipant(
    val identity: String,
    val name: String,
    val isLocal: Boolean,
    val speaking: Boolean,
    val micOn: Boolean,
    val sharingScreen: Boolean,
)
