/*
 * Shares one ContactsSyncAdapter across all instances of this service and hands its sync binder to
 * the system.
 */
package dev.fenlevio.app.account

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Сервис, через который Android запускает синхронизацию контактов. */
class ContactsSyncService : Service() {

    override fun onCreate() {
        // The lock ensures concurrent onCreate calls build at most one adapter; later instances
        // reuse it instead of replacing it.
        synchronized(lock) {
            if (adapter == null) adapter = ContactsSyncAdapter(applicationContext)
        }
    }

    /**
     * The !! relies on onCreate having already set the shared adapter.
     */
    override fun onBind(intent: Intent?): IBinder = adapter!!.syncAdapterBinder

    companion object {
        private val lock = Any()

        private var adapter: ContactsSyncAdapter? = null
    }
}
