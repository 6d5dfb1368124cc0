/*
 * Stores a full argument set for restartListContent. Each invoke forwards every field in
 * declaration order, then the composer and changedFlags it receives, so repeated calls reuse the
 * same captured values.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer

// Recomposes the list content with the captured arguments.
class RestartListContent(
    val threads: List<*>,
    val folder: String,
    val onOpen: Function1<*, *>,
    val secondList: List<*>,
    val onRowReply: Function1<*, *>,
    val onRowForward: Function1<*, *>,
    val firstAction: Function0<*>,
    val secondText: String,
    val onRowDelete: Function1<*, *>,
    val thirdText: String,
    val fifthCallback: Function1<*, *>,
    val flag: Boolean,
    val secondAction: Function0<*>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Several fields share the type Function1<*, *>, so a swapped pair still passes type
        // checking; keep this order matched to restartListContent.
        restartListContent(threads, folder, onOpen, secondList, onRowReply, onRowForward, firstAction, secondText, onRowDelete, thirdText, fifthCallback, flag, secondAction, changed, defaults, composer, changedFlags)
    }
}
