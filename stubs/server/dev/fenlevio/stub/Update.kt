// Stub of the self-update server: GET /api/v2/app/update {version_code, version_name, notes, url, sha256}
// and the APK at that url. The version comes from the "update" entry of stubs/seed.json; the APK is a
// placeholder of that version's bytes, served from /media/ with their real sha256.
package dev.fenlevio.stub

import java.security.MessageDigest
import java.util.Random
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

internal class AppUpdate(private val s: StubServer, seed: JSONObject) {
    private val path = "/media/update/fenlevio-${seed.getString("version_name")}.apk"
    private val manifest = JSONObject(seed.toString())

    init {
        // java.util.Random: kotlin.random reads android.os.Build, which breaks outside a test's sandbox setup.
        val apk = ByteArray(256 * 1024).also { Random(seed.getLong("version_code")).nextBytes(it) }
        s.media[path] = "application/vnd.android.package-archive" to apk
        manifest.put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
    }

    fun route(c: StubServer.Call): MockResponse? {
        if (c.method != "GET" || c.path != "/api/v2/app/update") return null
        return s.json(JSONObject(manifest.toString()).put("url", c.req.requestUrl!!.resolve(path).toString()))
    }
}
