/*
 * Runs MainActivity against the stub server for two flows: writing contact rows to the device and
 * self-update. In the contacts test, DeviceContacts stands in for the contacts provider, and the
 * sync that follows login writes rows of FenlevioContacts.MIME, which are read back from it. In
 * the update test the gate offers the new version, Updater is called directly to reject a wrong
 * checksum, and the install path is followed through the unknown-sources settings to the installer
 * intent.
 */
package dev.fenlevio.app

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import dev.fenlevio.app.account.FenlevioContacts
import dev.fenlevio.app.update.Updater
import dev.fenlevio.stub.DeviceContacts
import dev.fenlevio.stub.StubServer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Phone contacts: the sync after login adds the "write in the app" rows. Self-update: UpdateGate against the stub. */
@RunWith(RobolectricTestRunner::class)
class PhoneContactsUpdateTest {
    @get:Rule val rule = appComposeRule()
    private val state = FenlevioApp.state()
    private val app = RuntimeEnvironment.getApplication()

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun syncAddsWriteInTheAppRowsForDeviceContactsOfUsers() {
        val phone = DeviceContacts.register("Боря" to "+7 (000) 000-00-03", "Вера" to "+7 999 000-00-00")
        // Both contact permissions are granted before login, so the sync can read and write the
        // provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        runBlocking { state.auth.login("anna", "anna-pass") }
        // A lambda, so each call filters the provider's current rows.
        val rows = { phone.rows.filter { it.getAsString("mimetype") == FenlevioContacts.MIME } }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rows().isNotEmpty() }
            // Of the two device contacts the sync writes exactly one row, for the login boris:
            // data1 is the login, data2 the display name, data3 the action label.
            assertEquals(listOf("boris", "Борис Иванов", "Написать в fenlevio"),
                rows().single().let { r -> listOf("data1", "data2", "data3").map { r.getAsString(it) } })
            // a second sync finds the login already there
            runBlocking { FenlevioContacts.syncDeviceContacts(app, state.auth) }
            assertEquals(1, rows().size)
        }
    }

    @Test fun updateGateOffersRefusesAWrongSha256AndInstallsAGoodFile() {
        runBlocking { state.auth.login("boris", "boris-pass") }
        resetFileProviderRoots()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Доступна новая версия")
            rule.onNodeWithText("1.1", substring = true).assertExists()
            // Fetches the same update info the gate shows, to learn the file name, URL,
            // versionCode and expected hash.
            val info = runBlocking { Updater.check(app) }!!
            val apk = File(app.cacheDir, "update-${info.versionCode}.apk")
            // 64 zeros have the length of a SHA-256 hex digest but do not match the file, so
            // download returns null and no APK is left in the cache.
            assertNull(runBlocking { Updater.download(app, info.url, info.versionCode, "0".repeat(64)) {} })
            assertFalse(apk.exists())

            rule.onNodeWithText("Обновить").performClick()
            // Installing from unknown sources is not yet allowed, so the first tap opens the
            // system settings, checked at 381.
            waitText("Установить")   // unknown sources not allowed yet: the settings opened
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            rule.onNodeWithText("Установить").performClick()
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK is handed to the installer through the app's FileProvider authority,
            // "<package>.fileprovider".
            assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
            // The downloaded file's SHA-256, as two lowercase hex digits per byte, equals the hash
            // the update info announces.
            assertEquals(info.sha256, MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Доступна новая версия").fetchSemanticsNodes().isEmpty() }
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun stub() { StubServer.startOnce() }
    }
}
