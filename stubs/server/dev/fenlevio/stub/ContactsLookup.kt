// Stub of the chat server's phone-book lookup, POST /api/v2/auth/lookup-contacts {phones}: the seeded
// users whose phone has the same digits as a posted number, in the form FenlevioContacts reads.
package dev.fenlevio.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray

internal class ContactsLookup(private val s: StubServer) {
    fun route(c: StubServer.Call): MockResponse? {
        if (c.method != "POST" || c.path != "/api/v2/auth/lookup-contacts") return null
        c.userId ?: return s.error(401, "Не авторизован")
        val phones = c.body.optJSONArray("phones") ?: JSONArray()
        val wanted = List(phones.length()) { digits(phones.optString(it)) }.filter { it.isNotEmpty() }.toSet()
        return s.json(JSONArray(s.users.values.filter { digits(it.optString("phone")) in wanted }.map { s.publicUser(it) }))
    }

    private fun digits(phone: String) = phone.filter(Char::isDigit)
}
