/*
 * Gives the system a binder to a FenlevioAuthenticator that is built once per service instance in
 * onCreate.
 */
package dev.fenlevio.app.account

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Сервис, через который Android получает наш аутентификатор. */
class AuthenticatorService : Service() {
    private lateinit var authenticator: FenlevioAuthenticator

    override fun onCreate() { authenticator = FenlevioAuthenticator(this) }
    /**
     * Android calls onCreate before onBind, so the lateinit field is already set here.
     */
    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
