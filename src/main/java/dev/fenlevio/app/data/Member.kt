/*
 * Member identity and profile; avatar, phone and creation time default empty.
 */
package dev.fenlevio.app.data

data class Member(
    val id: String, val login: String, val displayName: String,
    val avatarUrl: String = "", val phone: String = "", val createdAt: String = "",
)
