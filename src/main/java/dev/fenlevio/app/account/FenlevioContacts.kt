package dev.fenlevio.app.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import dev.fenlevio.app.data.AuthApi

/**
 * Контакты fenlevio в адресной книге телефона: аккаунт «fenlevio» и для каждого пользователя
 * один raw contact — имя + номер + строка с mime-типом vnd.dev.fenlevio.profile, которая
 * даёт карточке кнопку «Написать в fenlevio».
 */
object FenlevioContacts {
    const val ACCOUNT_TYPE = "dev.fenlevio.app"
    const val ACCOUNT_NAME = "fenlevio"

    /** MIME-тип данных контакта, по которому карточка получает кнопку «написать». */
    const val MIME = "vnd.android.cursor.item/vnd.dev.fenlevio.profile"

    /** Подпись действия в карточке контакта. */
    const val ACTION_LABEL = "Написать в fenlevio"

    /** Создаёт аккаунт (один раз). */
    fun ensureAccount(ctx: Context): Account {
        val am = AccountManager.get(ctx)
        val account = Account(ACCOUNT_NAME, ACCOUNT_TYPE)
        // Checks only for any account of this type, so an existing one with another name blocks
        // creation. The returned Account is built from the constants regardless.
        if (am.getAccountsByType(ACCOUNT_TYPE).isEmpty()) {
            // Failures here are swallowed, so the returned account may not exist on the device.
            runCatching {
                am.addAccountExplicitly(account, null, null)
                // Контактная синхронизация включена из коробки.
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
            }
        }
        return account
    }

    /** Уже заведён ли этот пользователь (по логину в наших данных). */
    fun hasProfile(ctx: Context, login: String): Boolean = runCatching {
        // A query failure or a null cursor counts as "not present", so addProfile then goes on to
        // insert.
        ctx.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf("_id"),
            "mimetype = ? AND data1 = ?", arrayOf(MIME, login), null,
        )?.use { it.count > 0 } ?: false
    }.getOrDefault(false)

    /**
     * Пишет в телефон один raw contact: имя + номер (если есть) + строку fenlevio с
     * кнопкой «написать». Идемпотентно по логину.
     */
    fun addProfile(ctx: Context, displayName: String, login: String, phone: String = ""): Boolean {
        if (login.isBlank()) return false
        ensureAccount(ctx)
        if (hasProfile(ctx, login)) return true
        val ops = ArrayList<ContentProviderOperation>()
        ops += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
            .build()
        ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
            .build()
        if (phone.isNotBlank()) {
            ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                )
                .build()
        }
        // DATA1 holds the login that hasProfile matches on. Moving it to another column breaks the
        // idempotence check.
        ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, MIME)
            .withValue(ContactsContract.Data.DATA1, login)
            .withValue(ContactsContract.Data.DATA2, displayName)
            .withValue(ContactsContract.Data.DATA3, ACTION_LABEL)
            .build()
        return runCatching {
            // The batch is applied as one call. Any exception makes the result false.
            ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        }.getOrDefault(false)
    }

    /** Номера из адресной книги телефона — для сверки с сервером. */
    private fun deviceNumbers(ctx: Context): List<String> = runCatching {
        // Drops only exact duplicate strings and keeps first-seen order. The same number in
        // different formats stays as separate entries.
        val out = LinkedHashSet<String>()
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null,
        )?.use { c ->
            val col = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (c.moveToNext()) {
                val n = c.getString(col)
                if (!n.isNullOrBlank()) out += n
            }
        }
        out.toList()
    }.getOrDefault(emptyList())

    /**
     * Сверяет номера телефона с сервером и добавляет найденных пользователей fenlevio
     * в контакты.
     */
    suspend fun syncDeviceContacts(ctx: Context, auth: AuthApi) {
        val phones = deviceNumbers(ctx)
        if (phones.isEmpty()) return
        // A server error is treated as no matches.
        val matches = runCatching { auth.lookupContacts(phones) }.getOrDefault(emptyList())
        // Each user is wrapped on its own so one failed insert doesn't stop the rest. A blank
        // display name falls back to the login.
        for (u in matches) runCatching {
            addProfile(ctx, u.displayName.ifBlank { u.login }, u.login, u.phone)
        }
    }
}
