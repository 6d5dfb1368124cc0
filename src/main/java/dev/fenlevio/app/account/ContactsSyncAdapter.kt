package dev.fenlevio.app.account

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import dev.fenlevio.app.FenlevioApp
import kotlinx.coroutines.runBlocking

/** Системная синхронизация контактов: сверяет номера телефона с сервером (если есть сессия). */
class ContactsSyncAdapter(ctx: Context) : AbstractThreadedSyncAdapter(ctx, true) {
    override fun onPerformSync(account: Account?, extras: Bundle?, authority: String?,
                               provider: ContentProviderClient?, syncResult: SyncResult?) {
        val state = FenlevioApp.state()
        if (!state.session.isLoggedIn) return
        // Свой поток синхронизации: можно ждать сеть.
        runBlocking { FenlevioContacts.syncDeviceContacts(context, state.auth) }
    }
}
