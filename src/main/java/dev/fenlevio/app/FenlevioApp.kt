package dev.fenlevio.app

import android.app.Application
import dev.fenlevio.app.account.FenlevioContacts
import dev.fenlevio.app.service.RealtimeService

/**
 * Точка входа на уровне процесса. Создаёт AppState (источник правды UI) и, если
 * пользователь залогинен, поднимает фоновый сервис реального времени.
 */
class FenlevioApp : Application() {
    /**
     * Assigned only in onCreate and never reassigned from outside.
     */
    lateinit var state: AppState
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        state = AppState(this)
        // Аккаунт fenlevio для контактов телефона.
        runCatching { FenlevioContacts.ensureAccount(this) }
        if (state.session.isLoggedIn) {
            // If the service fails to start, process startup still finishes; the app then runs
            // without realtime.
            runCatching { RealtimeService.start(this) }
        }
    }

    companion object {
        @Volatile
        lateinit var instance: FenlevioApp
            private set

        fun state(): AppState = instance.state
    }
}
