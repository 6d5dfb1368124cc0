/*
 * Holds the arguments of a pending-mail row together with its changed, secondChanged and defaults
 * Ints. Whenever it is invoked with a Composer and flags, it hands the nineteen captured values
 * and then those two to restartMailPendingRow.
 */
package dev.fenlevio.app.ui

import androidx.compose.runtime.Composer

/**
 * Takes a nullable Composer, unlike RestartSfDialog; the four String callbacks share one type,
 * so their order must match restartMailPendingRow.
 */
internal class RestartMailPendingRow(
    val title: String,
    val subtitle: String,
    val labels: List<String>,
    val selectedIndex: Int,
    val count: Int,
    val enabled: Boolean,
    val hint: String?,
    val onBack: () -> Unit,
    val onSave: () -> Unit,
    val onCancel: () -> Unit,
    val onChange: (String) -> Unit,
    val pending: MailPending,
    val onDismiss: () -> Unit,
    val onSelect: (String) -> Unit,
    val onToggle: (String) -> Unit,
    val onRemove: (String) -> Unit,
    val changed: Int,
    val secondChanged: Int,
    val defaults: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * onBack, onSave, onCancel and onDismiss share () -> Unit, and selectedIndex, count, changed,
     * secondChanged, defaults and changedFlags are all Int. Swapping any of these still compiles,
     * so the order must match restartMailPendingRow by hand.
     */
    override fun invoke(composer: Composer?, changedFlags: Int) {
        restartMailPendingRow(title, subtitle, labels, selectedIndex, count, enabled, hint, onBack, onSave, onCancel, onChange, pending, onDismiss, onSelect, onToggle, onRemove, changed, secondChanged, defaults, composer, changedFlags)
    }
}
