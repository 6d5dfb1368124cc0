/*
 * Checks Deeplinks with plain calls and no server: which spellings of a fenlevio link parse, which
 * are refused, and whether a file or folder URL survives encoding into one link argument and
 * decoding back.
 */
package dev.fenlevio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** fenlevio:// links: their forms, what is refused, and the file/folder argument's round trip. */
@RunWith(RobolectricTestRunner::class)
class DeeplinksTest {
    @Test fun parseTakesEachSchemeFormAndRefusesUnknownOrEmptyParts() {
        // The raw string is passed as the assert message, so a failure names the spelling that
        // broke.
        for (raw in listOf("fenlevio://user/anna", "fenlevio:/user/anna", "fenlevio:user/anna", "fenlevio/user/anna", "  fenlevio://USER/anna "))
            assertEquals(raw, Deeplink("user", "anna"), Deeplinks.parse(raw))
        // Everything after the type is the argument, slashes included.
        assertEquals(Deeplink("chat", "a/b"), Deeplinks.parse("fenlevio://chat/a/b"))
        // Refused: null, another scheme, an empty argument, an empty type, an unknown type and a
        // type with no argument.
        for (raw in listOf(null, "https://x/user/anna", "fenlevio://user/", "fenlevio:///anna", "fenlevio://photo/1", "fenlevio://user"))
            assertNull(raw, Deeplinks.parse(raw))
        assertTrue(Deeplinks.isLinkOnly(" fenlevio://group/g1\n"))
        assertFalse(Deeplinks.isLinkOnly("смотри fenlevio://group/g1"))
    }

    @Test fun fileAndFolderArgsCarrySlashesAndTextAndDecodeBack() {
        val url = "https://files.example/d/отчёт/2024 q1.pdf?x=1"
        val link = Deeplinks.parse(Deeplinks.file(url))!!
        assertEquals("file", link.type)
        // The encoded argument has no slash or '=', so parse cannot split it and no padding
        // remains. dec still restores the URL with its Cyrillic, space and query.
        assertFalse(link.arg.contains('/') || link.arg.contains('='))
        assertEquals(url, Deeplinks.dec(link.arg))
        assertEquals("folder", Deeplinks.parse(Deeplinks.folder(url))!!.type)
        assertEquals("a", Deeplinks.dec("a"))   // not base64 (one letter is no byte): kept as it is
    }
}
