/*
 * Checks with a MockWebServer that SeafileApi sends each file operation in the path and body form
 * asserted below, with the token in a "Token" header, and turns the starred list into "repo path"
 * keys; a second test checks the decoy-mode filter sfDecoyVisible. The API reads its server from
 * the fenlevio.server system property, so the test points it at the mock server and restores the
 * old value afterwards for other tests in the same JVM. MockWebServer answers in queue order, so
 * each reply is enqueued before the call that consumes it.
 */
package dev.fenlevio.app

import dev.fenlevio.app.data.SeafileApi
import dev.fenlevio.app.ui.sfDecoyVisible
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SeafileApi's paths and keys as Seafile takes them, and the decoy-mode rule of the files app. */
@RunWith(RobolectricTestRunner::class)
class SeafileApiTest {
    @Test fun pathsIdsAndStarKeys() {
        val server = MockWebServer().apply { start() }
        val old = System.getProperty("fenlevio.server")
        System.setProperty("fenlevio.server", server.url("/").toString())
        try {
            val api = SeafileApi("t1")
            server.enqueue(MockResponse().setBody("""[{"id":"r1","name":"A","mtime":2},{"id":"r2","name":"B","mtime":1}]"""))
            assertEquals(listOf("r1", "r2"), api.repos().map { it.id })
            // One empty JSON answer for each of the five calls below; each call waits for its
            // answer, so all five must be queued first.
            repeat(5) { server.enqueue(MockResponse().setBody("{}")) }
            api.mkdir("r1", "/a b")
            api.rename("r1", "/a b/x.txt", "y.txt", false)
            api.deleteEntry("r1", "/a b", true)
            api.move("r1", "/x.txt", "r2", "/", false)
            api.copy("r1", "/d", "r2", "/", true)
            // The first recorded request is the repos listing; it is taken and dropped so that the
            // next five line up with the expected list.
            server.takeRequest()
            val sent = List(5) { server.takeRequest() }
            // mkdir, rename and delete go to api2 with form bodies, and the path sits in p with a
            // space as + and a slash as %2F. The delete body is empty, so its line ends in a
            // space. Move and copy go to v2.1 with a JSON body in which org.json writes the slash
            // as \/.
            assertEquals(listOf(
                "POST /api2/repos/r1/dir/?p=%2Fa+b operation=mkdir",
                "POST /api2/repos/r1/file/?p=%2Fa+b%2Fx.txt operation=rename&newname=y.txt",
                "DELETE /api2/repos/r1/dir/?p=%2Fa+b ",
                """POST /api/v2.1/repos/r1/file/?p=%2Fx.txt {"operation":"move","dst_repo":"r2","dst_dir":"\/"}""",
                """POST /api/v2.1/repos/r1/dir/?p=%2Fd {"operation":"copy","dst_repo":"r2","dst_dir":"\/"}""",
            ), sent.map { "${it.method} ${it.path} ${it.body.readUtf8()}" })
            // Only the first of the five requests, the mkdir, has its header checked.
            assertEquals("Token t1", sent[0].getHeader("Authorization"))
            server.enqueue(MockResponse().setBody("""{"starred_item_list":[{"repo_id":"r1","path":"/a.txt"}]}"""))
            // Each starred item becomes its repo id and path joined by one space.
            assertEquals(setOf("r1 /a.txt"), api.starredKeys())
        } finally {
            // Restores the property only after the asserts have run, even when one fails, so a
            // later test never sees the dead server's URL.
            if (old == null) System.clearProperty("fenlevio.server") else System.setProperty("fenlevio.server", old)
            server.shutdown()
        }
    }

    /**
     * A mark makes visible the marked item, every folder on its path up to the root, and for a
     * folder mark everything inside it. The mark on repo r2's root "/" therefore shows all of r2,
     * while r3 has no mark and shows nothing.
     */
    @Test fun decoyShowsMarkedItemsWithTheirFoldersAndContents() {
        val marks = setOf("r1 /docs/a.txt", "r2 /")
        assertTrue(sfDecoyVisible(marks, "r1", "/"))
        assertTrue(sfDecoyVisible(marks, "r1", "/docs"))
        assertTrue(sfDecoyVisible(marks, "r1", "/docs/a.txt"))
        // A sibling of a marked file stays hidden.
        assertFalse(sfDecoyVisible(marks, "r1", "/docs/b.txt"))
        // "/doc" is only a character prefix of "/docs", not a folder on its path, so it stays
        // hidden.
        assertFalse(sfDecoyVisible(marks, "r1", "/doc"))
        assertTrue(sfDecoyVisible(marks, "r2", "/any/thing.txt"))
        assertFalse(sfDecoyVisible(marks, "r3", "/"))
    }
}
