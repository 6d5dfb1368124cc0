/*
 * Fills a menu column with reply, forward and delete items for one message; each item first clears
 * the shared rowMenu flag, closing the menu, then passes the message to its handler, and delete is
 * styled as destructive.
 */
package dev.fenlevio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.fenlevio.app.data.MailMsg

/**
 * Содержимое row-menu: ответить, переслать, удалить.
 * Каждый пункт закрывает меню и выполняет действие над сообщением.
 */
internal class RowMenuContent(
    private val onRowReply: (MailMsg) -> Unit,
    private val msg: MailMsg,
    private val onRowForward: (MailMsg) -> Unit,
    private val onRowDelete: (MailMsg) -> Unit,
    private val rowMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Колбэки запоминаются по действию и сообщению.
        val onReply = remember(onRowReply, msg) { { rowMenu.value = false; onRowReply(msg) } }
        FenlevioMenuItem("Ответить", onClick = onReply)
        val onForward = remember(onRowForward, msg) { { rowMenu.value = false; onRowForward(msg) } }
        FenlevioMenuItem("Переслать", onClick = onForward)
        val onDelete = remember(onRowDelete, msg) { { rowMenu.value = false; onRowDelete(msg) } }
        FenlevioMenuItem("Удалить", destructive = true, onClick = onDelete)
    }
}
