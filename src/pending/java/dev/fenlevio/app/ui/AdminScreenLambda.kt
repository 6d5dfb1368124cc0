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
import androidx.compose.material3.DropdownMenuItem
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AdminScreenLambda(private val app: AppState) {
    @Composable
    operator fun invoke(openSwitcher: () -> Unit, f: Float) {
        // This scope is tied to the composition, so leaving the screen cancels requests still in
        // flight.
        val scope = rememberCoroutineScope()
        val ctx = LocalContext.current
        // Built once for this composition, wrapping the app.api it held at that time.
        val api = remember { AdminApi(app.api) }
        var users by remember { mutableStateOf<List<JSONObject>?>(null) }
        var error by remember { mutableStateOf("") }
        var query by remember { mutableStateOf("") }
        // The default sort is by registration date, newest first.
        var sortBy by remember { mutableStateOf("created_at") }
        var sortDir by remember { mutableStateOf("desc") }
        var showSort by remember { mutableStateOf(false) }
        var info by remember { mutableStateOf("") }

        var pendingPassword by remember {
            mutableStateOf<Pair<String, String>?>(null)
        }

        var pendingDelete by remember {
            mutableStateOf<Pair<String, String>?>(null)
        }

        var selectedUser by remember { mutableStateOf<JSONObject?>(null) }
        var showCreate by remember { mutableStateOf(false) }

        // Reloads the user list in the screen's scope, clearing the previous error first.
        fun reload() {
            scope.launch {
                // The error is cleared before the request, so a success wipes any earlier failure
                // message.
                error = ""
                runCatching {
                    withContext(Dispatchers.IO) {
                        // The list is replaced only on success. On failure the previous rows stay
                        // on screen under the error note.
                        users = api.list(query, sortBy, sortDir)
                    }
                }.onFailure { error = it.message ?: "Ошибка" }
            }
        }

        // Each key set gets its own effect, so editing the query reloads once and changing the
        // sort reloads once. On first composition both effects fire, which starts two loads. Every
        // keystroke launches a new reload, and earlier ones keep running.
        LaunchedEffect(query) { reload() }
        LaunchedEffect(sortBy, sortDir) { reload() }

        // Back opens the switcher instead of leaving the screen.
        BackHandler(onBack = openSwitcher)

        // The keys are the sort field names passed to api.list, and the map's insertion order is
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

            SfSearchPill(
                query,
                {
                    Text(
                        "+",
                        Modifier.clickable { showCreate = true },
                        color = Ink,
                        fontSize = 20.sp,
                    )
                },
                { query = it },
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
                            .clickable { showSort = true }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            sortLabels[sortBy] ?: "Сортировка",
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

                    FenlevioMenu(expanded = showSort, onDismiss = { showSort = false }) {
                        sortLabels.forEach { (k, lab) ->
                            DropdownMenuItem(
                                text = { Text(lab) },
                                onClick = {
                                    sortBy = k
                                    showSort = false
                                },
                            )
                        }
                    }
                }

                Spacer(Modifier.width(8.dp))

                Row(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Card)
                        .clickable {
                            // Toggles between exactly "desc" and "asc", and the change triggers a
                            // reload through the effect.
                            sortDir = if (sortDir == "desc") "asc" else "desc"
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (sortDir == "desc") "Сначала новые \u2193"
                        else "Сначала старые \u2191",
                        color = Ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            ErrorNote(error)

            // users is null only before the first successful load and never goes back to null.
            // Later reloads therefore show no loading text.
            if (users == null) {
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
                // While loading this shows 0, because a null list counts as empty.
                item {
                    Text(
                        "${users?.size ?: 0}",
                        Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        color = Muted,
                        fontSize = 13.sp,
                    )
                }
                // Rows are keyed by the "id" string. LazyColumn needs unique keys, so two users
                // with the same id would make it throw.
                items(users ?: emptyList(), key = { it.optString("id") }) { user ->
                    SfAdminUserRow(
                        user = user,
                        onClick = { selectedUser = user },
                    )
                }
                item {
                    Spacer(Modifier.height(24.dp))
                }
            }
        }

        // The pair is (userId, login). Clearing it before launching closes the dialog whatever the
        // outcome, and only a failure is reported.
        pendingPassword?.let { (userId, userLogin) ->

            SfInputDialog(
                title = "Новый пароль · @$userLogin",
                initial = "",
                label = "Пароль (мин. 8)",
                confirmText = "Сохранить",
                onConfirm = { pw ->
                    pendingPassword = null
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) { api.setPassword(userId, pw) }
                        }.onFailure { error = it.message ?: "Ошибка" }
                    }
                },
                onDismiss = {
                    pendingPassword = null
                },
            )
        }

        pendingDelete?.let { (userId, userLogin) ->

            SfConfirmDialog(
                title =
                    "Удалить пользователя @$userLogin полностью — со всеми сообщениями, вложениями и файлами на диске? Это необратимо.",
                confirmText = "Удалить",
                onConfirm = {
                    pendingDelete = null
                    scope.launch {
                        // The list reloads only after a successful delete. A failure leaves the
                        // list as it was and shows the error.
                        runCatching {
                            withContext(Dispatchers.IO) { api.delete(userId) }
                        }.onSuccess { reload() }
                            .onFailure { error = it.message ?: "Ошибка" }
                    }
                },
                onDismiss = {
                    pendingDelete = null
                },
            )
        }

        // userId is read from the selected JSON when the dialog is composed, and every callback
        // uses it.
        selectedUser?.let { u ->

            val userId = u.optString("id")

            // Password and delete only stage a pending pair for a dialog below. Nothing reaches
            // the server until that dialog is confirmed. Setting a password leaves this dialog
            // open, while delete closes it first.
            AdminUserDialog(
                user = u,

                onDismiss = {
                    selectedUser = null
                },

                onSave = { name, lg, blocked, mods, mailLg, filesLg ->
                    selectedUser = null
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) {
                                api.update(userId, name, lg, blocked, mods, mailLg, filesLg)
                            }
                        }.onSuccess { reload() }
                            .onFailure { error = it.message ?: "Ошибка" }
                    }
                },

                onSetPassword = {
                    pendingPassword = userId to u.optString("login")
                },

                onUnblock = {
                    selectedUser = null
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) { api.block(userId, ctx) }
                        }.onFailure { error = it.message ?: "Ошибка" }
                    }
                },

                onDelete = {
                    selectedUser = null
                    pendingDelete = userId to u.optString("login")
                },
            )
        }

        // The dialog closes before the request, and the list reloads only if the create succeeds.
        if (showCreate) AdminCreateUserDialog(
            onDismiss = { showCreate = false },
            onCreate = { login, name, pw, mods ->
                showCreate = false
                scope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) { api.create(login, pw, name, mods, ctx) }
                    }.onSuccess { reload() }
                        .onFailure { error = it.message ?: "Ошибка" }
                }
            },
        )
    }
}
