/*
 * Hands PlusButton two lambdas, in that order, that only set the caller's newTask or newProject
 * state to true.
 */
package dev.fenlevio.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Header "+" button: a new task needs an open project, a new project is always allowed.
 */
@Composable
fun RowScope.OpHeaderPlusButton(
    current: JSONObject?,
    context: Context,
    newTask: MutableState<Boolean>,
    newProject: MutableState<Boolean>,
) {
    PlusButton(
        {
            if (current != null) {
                newTask.value = true
            } else {
                // With current null, newTask is left untouched and a short toast, which says to
                // open a project to create a task, explains why.
                Toast.makeText(context, "Откройте проект, чтобы создать задачу", Toast.LENGTH_SHORT)
                    .show()
            }
        },
        { newProject.value = true },
    )
}
