/*
 * Renders an admin screen for managing user accounts: a title bar, a search pill, chips for the
 * sort field and direction, and a lazy list of user rows. The users list, error text, query and
 * sort are remembered MutableState objects, passed by reference to the top-level helpers
 * (adminReload, adminSearchReload, changePassword, deleteAndReload, createUserAndReload). Those
 * helpers read the query and sort from them and write back the loaded list or an error. Two
 * LaunchedEffects start a reload whenever the query or the sort changes. Tapping a row sets
 * selectedUser, which opens the user dialog; its password and delete actions go through
 * pendingPassword and pendingDelete into their own dialogs, and only those dialogs launch requests
 * on the composition's coroutine scope.
 */
package dev.fenlevio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.fenlevio.app.AppState
import dev.fenlevio.app.data.AdminApi
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The AppState supplies the api client that AdminApi wraps; calling an instance as a function
 * composes the screen.
 */
internal class AdminScreenContent(private val app: AppState) {
    @Composable
    operator fun invoke(openSwitcher: () -> Unit, progress: Float) {
        // Coroutines launched from dialog callbacks run in this scope, so they are cancelled when
        // the screen leaves composition.
        val scope = rememberCoroutineScope()
        val ctx = LocalContext.current
        // Remembered so that recompositions keep one AdminApi built from app.api, instead of
        // making a new one each time.
        val api = remember { AdminApi(app.api) }
        // Held as states: the admin helpers (reload, changePassword, …) take them.
        val users = remember { mutableStateOf<List<JSONObject>?>(null) }
        val error = remember { mutableStateOf("") }
        val query = remember { mutableStateOf("") }
        // The default sort is created_at, descending; it matches the first sortLabels key, so the
        // chip first reads "По дате регистрации".
        val sortBy = remember { mutableStateOf("created_at") }
        val sortDirState = remember { mutableStateOf("desc") }
        // A delegate over sortDirState: writes through sortDir update the same state object the
        // reload helpers read.
        var sortDir by sortDirState
        val showSort = remember { mutableStateOf(false) }
        var info by remember { mutableStateOf("") }

        // Holds the user id and login; while it is non-null the password dialog is shown.
        var pendingPassword by remember {
            mutableStateOf<Pair<String, String>?>(null)
        }

        // Holds the user id and login; while it is non-null the delete confirmation is shown.
        var pendingDelete by remember {
            mutableStateOf<Pair<String, String>?>(null)
        }

        // While it is non-null, the AdminUserDialog for that user is shown.
        val selectedUser = remember { mutableStateOf<JSONObject?>(null) }
        val showCreate = remember { mutableStateOf(false) }

        // Each key set gets its own effect, so editing the query reloads once and changing the
        // sort reloads once. On first composition both effects fire, which starts two loads. Typing
        // waits for a pause (adminSearchReload); a load already started keeps running.
        LaunchedEffect(query.value) { adminSearchReload(query, scope, error, api, sortBy, sortDirState, users) }
        // sortDir is read through the delegate, so this key is its current string; toggling "desc"
        // to "asc" restarts this effect.
        LaunchedEffect(sortBy.value, sortDir) { adminReload(scope, error, api, query, sortBy, sortDirState, users) }

        // The system back gesture opens the switcher, as the menu button does, instead of leaving
        // the screen.
        BackHandler(onBack = openSwitcher)

        // The keys are the sort field names passed to api.users, and the map's insertion order is
        // the menu order. If sortBy is not one of these keys, the chip shows the generic label.
        val sortLabels = mapOf(
            "created_at" to "По дате регистрации",
            "deleted" to "По удалённым",
            "message_count" to "По сообщениям",
            "storage_bytes" to "По месту",
            "last_login" to "По входу",
        )

        Column(
            Modifier.fillMaxSize().background(Bg).statusBarsPadding()
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.weight(1f).height(40.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        "Админка",
                        color = Ink,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                    )
                }

                CircleButton("\u2630", 44.dp, 18.sp, openSwitcher, openSwitcher)
            }

            // Each edit writes query.value, which restarts the query effect and its wait before
            // reloading.
            SfSearchPill(
                query.value,
                { AdminCreateButtons(showCreate) },
                { query.value = it },
            )

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Card)
                            .clickable { showSort.value = true }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // If sortBy holds a value with no entry in sortLabels, the chip falls back
                        // to "Сортировка".
                        Text(
                            sortLabels[sortBy.value] ?: "Сортировка",
                            color = Ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            " \u25be",
                            color = Muted,
                            fontSize = 13.sp,
                        )
                    }

                    FenlevioMenu(expanded = showSort.value, onDismiss = { showSort.value = false }) {
                        // The menu items get the label map and the showSort and sortBy states; any
                        // change to sortBy.value reloads through the sort effect.
                        AdminSortMenuItems(sortLabels, showSort, sortBy)
                    }
                }

                Spacer(Modifier.width(8.dp))

                Row(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Card)
                        .clickable {
                            // Flips between the two values: "desc" becomes "asc", and any other
                            // value becomes "desc".
                            sortDir = if (sortDir == "desc") "asc" else "desc"
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The direction is worded as newest or oldest first, whatever field is chosen
                    // for sorting.
                    Text(
                        if (sortDir == "desc") "Сначала новые \u2193"
                        else "Сначала старые \u2191",
                        color = Ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            ErrorNote(error.value)

            // null means no load has filled the list yet; the text appears above the list, which
            // is empty until then.
            if (users.value == null) {
                Text(
                    "Загрузка\u2026",
                    color = Muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                )
            }

            LazyColumn(
                Modifier.fillMaxSize()
            ) {
                item { UserCountItem(users)(this) }
                // A null list counts as empty, so only the count item and the bottom spacer are
                // composed.
                val list = users.value ?: emptyList()
                // Keys come from each row's "id"; optString gives an empty string when it is
                // missing, and Compose rejects two items with the same key, so ids must be present
                // and unique.
                items(list.size, key = { list[it].optString("id") }) { i -> AdminUserItem(list, selectedUser)(this, i) }
                item {
                    Spacer(Modifier.height(24.dp))
                }
            }
        }

        // The dialog title shows the login, while the request uses the id; the dialog is cleared
        // before the request is launched.
        pendingPassword?.let { (userId, userLogin) ->

            SfInputDialog(
                title = "Новый пароль · @$userLogin",
                initial = "",
                label = "Пароль (мин. 8)",
                confirmText = "Сохранить",
                onConfirm = { pw ->
                    pendingPassword = null
                    scope.launch { changePassword(api, userId, pw, error) }
                },
                onDismiss = {
                    pendingPassword = null
                },
            )
        }

        // Confirming clears pendingDelete first, so the dialog closes at once while the delete and
        // reload run in the scope.
        pendingDelete?.let { (userId, userLogin) ->

            SfConfirmDialog(
                title =
                    "Удалить пользователя @$userLogin полностью — со всеми сообщениями, вложениями и файлами на диске? Это необратимо.",
                confirmText = "Удалить",
                onConfirm = {
                    pendingDelete = null
                    // The list reloads after the delete, failed or not; a failure shows the error.
                    scope.launch { deleteAndReload(api, userId, error, scope, query, sortBy, sortDirState, users) }
                },
                onDismiss = {
                    pendingDelete = null
                },
            )
        }

        // The id is read once here and shared by the save, password, logout and delete callbacks
        // below.
        selectedUser.value?.let { u ->

            val userId = u.optString("id")

            // onDelete clears selectedUser before setting pendingDelete, so the user dialog closes
            // and only the confirmation stays on screen.
            AdminUserDialog(
                user = u,

                onDismiss = {
                    selectedUser.value = null
                },

                // The dialog gives the active flag (false for a user marked blocked).
                onSave = SubmitUserForm(scope, selectedUser, api, userId, error, query, sortBy, sortDirState, users),

                onSetPassword = {
                    pendingPassword = userId to u.optString("login")
                },

                // Ends the user's other sessions (logout-others).
                onLogoutOtherSessions = SubmitLogoutOtherSessions(scope, selectedUser, api, userId, ctx, error),

                onDelete = {
                    selectedUser.value = null
                    pendingDelete = userId to u.optString("login")
                },
            )
        }

        // The dialog closes before the request, and the list reloads after it, failed or not.
        if (showCreate.value) AdminCreateUserDialog(
            onDismiss = { showCreate.value = false },
            onCreate = { login, name, pw, mods ->
                showCreate.value = false
                scope.launch { createUserAndReload(api, login, pw, name, mods, ctx, error, scope, query, sortBy, sortDirState, users) }
            },
        )
    }
}
