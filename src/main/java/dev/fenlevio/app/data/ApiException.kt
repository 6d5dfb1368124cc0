/*
 * An error carrying a user-facing message and an HTTP status, where status 0 means the connection
 * failed.
 */
package dev.fenlevio.app.data

class ApiException(message: String, val status: Int) : Exception(message)
