// Stand-in for the phone's contacts store (the ContactsContract provider), which Robolectric lacks.
// Only what FenlevioContacts calls: the phone-number query, the data query by "column = ?" terms
// (mimetype and login), and inserts, through which ContentProvider.applyBatch writes a raw contact with
// its data rows; also a row by its data/<id> uri, which the contact card's VIEW intent names. In memory;
// registered for the contacts authority by the start and the tests.
package dev.fenlevio.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.shadows.ShadowContentResolver

class DeviceContacts : ContentProvider() {
    private var nextId = 1L
    /** Data rows: _id, raw_contact_id, mimetype, data1… */
    val rows = ArrayList<ContentValues>()

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        if (uri == ContactsContract.Data.CONTENT_URI) rows += ContentValues(values).apply { put("_id", id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor {
        val where = HashMap<String, String>()
        if (uri == Phone.CONTENT_URI) where["mimetype"] = Phone.CONTENT_ITEM_TYPE
        uri.lastPathSegment?.toLongOrNull()?.let { where["_id"] = it.toString() }
        selection?.split(" AND ")?.forEachIndexed { i, term -> where[term.substringBefore('=').trim()] = selectionArgs!![i] }
        val cols = projection ?: arrayOf("_id", "mimetype", "data1")
        return MatrixCursor(cols).apply {
            rows.filter { r -> where.all { (k, v) -> r.getAsString(k) == v } }.forEach { r -> addRow(cols.map { r.get(it) }) }
        }
    }

    /** A contact as the phone's own contacts app keeps it: a raw contact with a name and a number. */
    fun add(name: String, phone: String) {
        val raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues()))
        for ((mime, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to phone))
            insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("raw_contact_id", raw); put("mimetype", mime); put("data1", value)
            })
    }

    companion object {
        /** A new store with these (name, phone) contacts, registered for the contacts authority. */
        fun register(vararg contacts: Pair<String, String>) = DeviceContacts().apply {
            contacts.forEach { (name, phone) -> add(name, phone) }
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, this)
        }
    }
}
