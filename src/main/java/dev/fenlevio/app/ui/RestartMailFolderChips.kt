package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer

// Recomposes the map-backed content with the captured arguments.
class RestartMailFolderChips(
    val firstList: List<*>,
    val firstMap: Map<*, *>,
    val secondMap: Map<*, *>,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val firstCallback: Function1<*, *>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val text: String,
    val secondCallback: Function1<*, *>,
    val secondList: List<*>,
    val flag: Boolean,
    val thirdCallback: Function1<*, *>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Four Function0 and three Function1 values sit side by side, so swapping any pair still
        // compiles unnoticed. Keep the exact order restartMailFolderChips declares.
        restartMailFolderChips(firstList, firstMap, secondMap, firstAction, secondAction, firstCallback, thirdAction, fourthAction, text, secondCallback, secondList, flag, thirdCallback, changed, defaults, composer, changedFlags)
    }
}
