package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer

// Recomposes the list content with the captured arguments.
class RestartListContent(
    val firstList: List<*>,
    val firstText: String,
    val firstCallback: Function1<*, *>,
    val secondList: List<*>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function1<*, *>,
    val firstAction: Function0<*>,
    val secondText: String,
    val fourthCallback: Function1<*, *>,
    val thirdText: String,
    val fifthCallback: Function1<*, *>,
    val flag: Boolean,
    val secondAction: Function0<*>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The list and callback arguments share types, so a swapped pair still compiles. Keep the
        // order restartListContent declares. changed and defaults are captured, while changedFlags
        // comes from each call.
        restartListContent(firstList, firstText, firstCallback, secondList, secondCallback, thirdCallback, firstAction, secondText, fourthCallback, thirdText, fifthCallback, flag, secondAction, changed, defaults, composer, changedFlags)
    }
}
