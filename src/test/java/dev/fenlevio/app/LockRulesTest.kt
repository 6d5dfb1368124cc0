package dev.fenlevio.app

import android.os.Looper
import dev.fenlevio.app.data.AppMode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the app lock rests on: which password opens which mode, and the 60 s grace. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["dev.fenlevio.app"])   // System.currentTimeMillis() follows the looper clock
class LockRulesTest {
    private val state = FenlevioApp.state()
    private val security = state.security

    private fun away(seconds: Long) {
        state.markBackgrounded()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        state.maybeRelock()
    }

    @Test fun verifyTellsTheAppPasswordFromTheDecoy() {
        assertNull(security.verify("1234"))   // nothing set
        security.setAppLock("1234")
        security.setDecoy("0000")
        assertEquals(AppMode.NORMAL, security.verify("1234"))
        assertEquals(AppMode.DECOY, security.verify("0000"))
        assertNull(security.verify("12345"))
        security.setDecoy("1234")             // the same for both: the app password wins
        assertEquals(AppMode.NORMAL, security.verify("1234"))
        security.clearDecoy()
        assertFalse(security.hasDecoy())
        assertTrue(security.isLockEnabled())
        security.setDecoy("0000")
        security.clearAll()                   // the lock and the decoy go together
        assertFalse(security.isLockEnabled() || security.hasDecoy())
        assertNull(security.verify("0000"))
    }

    @Test fun relocksOnlyAfterMoreThanSixtySecondsAway() {
        security.setAppLock("1234")
        state.markUnlocked(AppMode.DECOY)
        away(30)
        assertFalse(state.locked.value)
        away(61)
        assertTrue(state.locked.value)
        assertEquals(AppMode.NORMAL, state.mode.value)

        state.markUnlocked()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        state.maybeRelock()                   // no new markBackgrounded: nothing to measure from
        assertFalse(state.locked.value)
    }
}
