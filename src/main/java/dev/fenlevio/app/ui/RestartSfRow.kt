package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposes the icon item with the captured arguments.
class RestartSfRow(
    val icon: ImageVector,
    val color: Long,
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val content: Function3<*, *, *, *>,
    val changed: Int,
    val secondChanged: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Two captured change ints, changed then secondChanged, precede defaults. The three String
        // and four Boolean arguments type-check in any order, so a swap goes unnoticed.
        restartSfRow(icon, color, firstText, secondText, thirdText, firstFlag, secondFlag, thirdFlag, fourthFlag, firstAction, secondAction, thirdAction, content, changed, secondChanged, defaults, composer, changedFlags)
    }
}
