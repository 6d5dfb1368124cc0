/*
 * Keeps two salted PBKDF2 password hashes in private shared preferences and maps a typed password
 * to the app mode it unlocks. store() draws a fresh salt, derives a 256-bit key with 60,000
 * iterations and saves salt and key as Base64. matches() rederives the key from the typed password
 * with the saved salt and compares the Base64 strings. verify() tries the app password before the
 * decoy one, so if both were set to the same password it returns NORMAL.
 */
package dev.fenlevio.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Decoy-mode passwords. The app stores two independent PBKDF2 hashes:
 *  - app_hash: signs the user into [AppMode.NORMAL]
 *  - decoy_hash: signs the user into [AppMode.DECOY]
 *
 * The two flags ([isLockEnabled] / [hasDecoy]) tell whether each password is set.
 *
 * Stored hash is base64(PBKDF2WithHmacSHA256) with a random 16-byte salt.
 */
class SecurityPrefs(context: Context) {
    private val sp = context.getSharedPreferences("fenlevio.security.v1", Context.MODE_PRIVATE)

    /**
     * A password counts as set once its hash key exists; the salt key is not checked here.
     */
    fun isLockEnabled(): Boolean = sp.contains(K_APP_HASH)
    fun hasDecoy(): Boolean = sp.contains(K_DECOY_HASH)

    fun setAppLock(password: String) = store(K_APP_SALT, K_APP_HASH, password)
    fun setDecoy(password: String) = store(K_DECOY_SALT, K_DECOY_HASH, password)

    /**
     * Clears every key in this preferences file, so both passwords are removed at once.
     */
    fun clearAll() { sp.edit().clear().apply() }
    fun clearDecoy() { sp.edit().remove(K_DECOY_SALT).remove(K_DECOY_HASH).apply() }

    fun verify(password: String): AppMode? = when {
        matches(K_APP_SALT, K_APP_HASH, password) -> AppMode.NORMAL
        matches(K_DECOY_SALT, K_DECOY_HASH, password) -> AppMode.DECOY
        else -> null
    }

    private fun store(saltKey: String, hashKey: String, password: String) {
        // A new salt is drawn on each call, so setting the same password twice stores two
        // different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = hash(password, salt)
        sp.edit()
            .putString(saltKey, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(hashKey, hash)
            .apply()
    }

    private fun matches(saltKey: String, hashKey: String, password: String): Boolean {
        // If either the salt or the hash is missing, the password never matches, so an unset
        // password cannot unlock its mode.
        val saltStr = sp.getString(saltKey, null) ?: return false
        val hashStr = sp.getString(hashKey, null) ?: return false
        val salt = Base64.decode(saltStr, Base64.NO_WRAP)
        val candidate = hash(password, salt)
        // Constant-time comparison of the encoded hashes.
        return constantTimeEquals(candidate, hashStr)
    }

    private fun hash(password: String, salt: ByteArray): String {
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val raw = factory.generateSecret(spec).encoded
        return Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Both strings are Base64 of a 32-byte key, 44 characters each, so this early exit only
        // triggers on a corrupted stored value.
        if (a.length != b.length) return false
        var diff = 0
        // Every index is visited and the XORs are ORed together, so the loop's running time does
        // not depend on where the first difference lies.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    private companion object {
        const val K_APP_SALT = "app_salt"
        const val K_APP_HASH = "app_hash"
        const val K_DECOY_SALT = "decoy_salt"
        const val K_DECOY_HASH = "decoy_hash"
        const val ITERATIONS = 60_000
    }
}
