package dev.fenlevio.app.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.fenlevio.app.FenlevioApp

/** Кнопки уведомления о входящем звонке. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val calls = FenlevioApp.state().callController
        when (intent.action) {
            CallNotifications.ACTION_ACCEPT -> calls.accept()
            CallNotifications.ACTION_DECLINE -> calls.decline()
        }
    }
}
