package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer

// Recomposes the mail folder chips with the captured arguments.
class RestartMailFolderChips(
    val folders: List<*>,
    val unread: Map<*, *>,
    val totals: Map<*, *>,
    val onRules: Function0<*>,
    val secondAction: Function0<*>,
    val onSelect: Function1<*, *>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val current: String,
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
        restartMailFolderChips(folders, unread, totals, onRules, secondAction, onSelect, thirdAction, fourthAction, current, secondCallback, secondList, flag, thirdCallback, changed, defaults, composer, changedFlags)
    }
}
