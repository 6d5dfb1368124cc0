/*
 * Persists the access token, the refresh token and the user JSON in private shared preferences
 * opened through the application context. Both token setters are private, so callers write the
 * tokens only together through setTokens. Missing values read back as empty strings. isLoggedIn
 * depends only on the access token being non-blank.
 */
package dev.fenlevio.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class SessionStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("fenlevio.session.v1", Context.MODE_PRIVATE)

    var accessToken: String
        get() = prefs.getString("access_token", "") ?: ""
        private set(value) = prefs.edit().putString("access_token", value).apply()

    var refreshToken: String
        get() = prefs.getString("refresh_token", "") ?: ""
        private set(value) = prefs.edit().putString("refresh_token", value).apply()

    fun setTokens(access: String, refresh: String) {
        prefs.edit().putString("access_token", access).putString("refresh_token", refresh).apply()
    }

    fun setUser(user: JSONObject?) {
        // A null user is stored as an empty string, which user() reads back as null, the same as
        // for unparsable JSON.
        prefs.edit().putString("user", user?.toString().orEmpty()).apply()
    }

    fun user(): JSONObject? = prefs.getString("user", "")
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { JSONObject(it) }.getOrNull() }

    val isLoggedIn: Boolean get() = accessToken.isNotBlank()
    fun clear() = prefs.edit().clear().apply()
}
