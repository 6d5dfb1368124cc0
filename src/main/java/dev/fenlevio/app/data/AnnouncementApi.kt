/*
 * Wraps an ApiClient to read and write announcement data as JSON, running most calls on the IO
 * dispatcher. The read methods parse the raw response text into a JSONObject, take an array by key
 * (treating a missing array as empty), and map each element into Kotlin objects. They use opt*
 * getters, so missing fields become empty strings, zeros or the given defaults instead of
 * throwing. The write methods build a JSON body field by field and hand it to the client.
 */
package dev.fenlevio.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AnnouncementApi(private val api: ApiClient) {
    suspend fun pending(): List<Announcement> = withContext(Dispatchers.IO) {
        val j = JSONObject(api.get("/announcements/pending"))
        // A missing "announcements" key gives an empty list, but a response that is not a JSON
        // object still throws from the JSONObject constructor.
        val arr = j.optJSONArray("announcements") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { a ->
            val pagesArr = a.optJSONArray("pages") ?: JSONArray()
            val pages = (0 until pagesArr.length()).map { pagesArr.getJSONObject(it) }.map { p ->
                AnnouncementPage(
                    p.optString("text"),
                    p.optString("image_url"),
                    p.optString("kind", "image"),
                )
            }
            Announcement(a.optString("id"), a.optString("title"), pages, a.optString("cta_link"))
        }
    }

    /** Fire-and-forget logging of an announcement event; failures are ignored. */
    suspend fun event(id: String, event: String, pageIndex: Int = -1, dwellMs: Long = 0L) {
        val body = JSONObject().put("event", event)
        // With the default pageIndex of -1, page_index is left out of the body; dwell_ms is
        // likewise sent only when positive, so the default of 0 omits it.
        if (pageIndex >= 0) body.put("page_index", pageIndex)
        if (dwellMs > 0) body.put("dwell_ms", dwellMs)
        runCatching { api.post("/announcements/$id/event", body) }
    }

    // ---- admin ----

    suspend fun adminList(): List<AdminAnnouncement> = withContext(Dispatchers.IO) {
        val j = JSONObject(api.get("/announcements/admin/list"))
        val arr = j.optJSONArray("announcements") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { a ->
            val pagesArr = a.optJSONArray("pages") ?: JSONArray()
            val pages = (0 until pagesArr.length()).map { pagesArr.getJSONObject(it) }.map { p ->
                AnnouncementPage(
                    p.optString("text"),
                    p.optString("image_url"),
                    p.optString("kind", "image"),
                )
            }
            AdminAnnouncement(
                a.optString("id"), a.optString("title"), pages,
                a.optBoolean("published", true), a.optBoolean("active", true),
                a.optString("created_at"), a.optInt("opened", 0), a.optInt("completed", 0),
            )
        }
    }

    /** Creates an announcement; [audience] is sent only when non-empty. Returns the new id. */
    suspend fun adminCreate(
        title: String,
        pages: List<AnnouncementPage>,
        audience: List<String>,
        published: Boolean,
    ): String = withContext(Dispatchers.IO) {
        val pagesArr = JSONArray()
        pages.forEach {
            pagesArr.put(JSONObject().put("text", it.text).put("image_url", it.imageUrl).put("kind", it.kind))
        }
        // Each page is written with text, image_url and kind, the same keys the read methods
        // parse.
        val body = JSONObject().put("title", title).put("pages", pagesArr).put("published", published)
        if (audience.isNotEmpty()) {
            val aud = JSONArray()
            audience.forEach { aud.put(it) }
            body.put("audience", aud)
        }
        JSONObject(api.post("/announcements/admin/create", body)).optString("id")
    }

    suspend fun adminStats(id: String): AnnouncementStatsData = withContext(Dispatchers.IO) {
        val j = JSONObject(api.get("/announcements/admin/$id/stats"))
        val arr = j.optJSONArray("users") ?: JSONArray()
        val users = (0 until arr.length()).map { arr.getJSONObject(it) }.map { u ->
            AnnouncementUserStat(
                u.optString("login"), u.optString("display_name"), u.optString("status"),
                u.optInt("pages_seen"), u.optLong("dwell_ms"),
            )
        }
        // The audience size, opened and completed totals come from the top level of the response,
        // and the per-user rows come from the "users" array.
        AnnouncementStatsData(j.optInt("audience_size"), j.optInt("opened"), j.optInt("completed"), users)
    }
}
