/*
 * Holds one incoming chat request: its id and the sender's name and login.
 */
package dev.fenlevio.app.data

data class ChatRequest(val id: String, val fromName: String, val fromLogin: String)
