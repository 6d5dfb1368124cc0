package dev.fenlevio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Mute and block for some days are stored as an end time: they run out by themselves. */
@RunWith(RobolectricTestRunner::class)
class ChatPrefsTest {
    private val prefs = ChatPrefs(RuntimeEnvironment.getApplication())
    private val day = 86_400_000L

    @Test fun muteAndBlockExpireAtTheirEndTime() {
        val now = System.currentTimeMillis()
        prefs.setMuteUntil("a", now + day)
        prefs.setMuteUntil("b", now - 1)        // ran out
        prefs.setMuteUntil("c", -1)             // until turned off
        assertTrue(prefs.isMuted("a"))
        assertFalse(prefs.isMuted("b"))
        assertTrue(prefs.isMuted("c"))
        assertEquals(setOf("a", "c"), prefs.muted.value)
        prefs.toggleMute("b")                    // an expired mute counts as off: toggling mutes again
        assertEquals(-1L, prefs.muteUntil("b"))

        prefs.setBlockUntil("a", now - 1)
        assertEquals(emptySet<String>(), prefs.blocked.value)
        prefs.toggleBlock("a")
        assertEquals(setOf("a"), prefs.blocked.value)
        prefs.toggleBlock("a")
        assertEquals(0L, prefs.blockUntil("a"))
        // read back from storage, an expired end time stays off
        prefs.setMuteUntil("a", now - 1)
        assertEquals(setOf("b", "c"), ChatPrefs(RuntimeEnvironment.getApplication()).muted.value)
    }
}
