package dev.fenlevio.app

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.IntentCompat
import dev.fenlevio.app.account.FenlevioContacts
import dev.fenlevio.app.data.ChatSummary
import dev.fenlevio.app.data.Deeplinks
import dev.fenlevio.app.service.RealtimeService
import dev.fenlevio.app.ui.CallScreen
import dev.fenlevio.app.ui.ChatListScreen
import dev.fenlevio.app.ui.ChatScreen
import dev.fenlevio.app.ui.FenlevioTheme
import dev.fenlevio.app.ui.LoginScreen
import dev.fenlevio.app.ui.LockScreen
import dev.fenlevio.app.ui.ProfileScreen
import kotlinx.coroutines.launch

/** The one activity: the Compose app, the notification intents, foreground tracking and the relock. */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val state = FenlevioApp.state()
    handleIntent(intent)
    // AppRoot синхронизирует контакты телефона, только когда чтение контактов разрешено; микрофон — для звонков;
    // уведомления с SDK 33 тоже спрашиваются.
    requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
        android.Manifest.permission.RECORD_AUDIO) +
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(android.Manifest.permission.POST_NOTIFICATIONS) else emptyArray()), 0)
    // Демонстрация экрана: системный запрос захвата, его результат уходит звонку (null — отказ).
    var captureResult: ((Intent?) -> Unit)? = null
    val capture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      captureResult?.invoke(if (r.resultCode == RESULT_OK) r.data else null)
      captureResult = null
    }
    state.callController.screenCaptureRequester = { cb ->
      captureResult = cb
      capture.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }
    setContent {
      FenlevioTheme(mono = state.chatPrefs.mono.collectAsState().value) {
        Box(Modifier.fillMaxSize()) {
          AppRoot(state)
          CallScreen(state)
        }
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    handleIntent(intent)
  }

  override fun onStart() {
    super.onStart()
    val state = FenlevioApp.state()
    state.isForeground = true
    state.maybeRelock()
  }

  override fun onStop() {
    val state = FenlevioApp.state()
    state.isForeground = false
    state.markBackgrounded()
    super.onStop()
  }

  // Notification taps: a message opens its chat, a mail notification the mail app. A share from another app,
  // a fenlevio:// link and the contact card's "write in the app" row.
  private fun handleIntent(intent: Intent?) {
    val state = FenlevioApp.state()
    intent?.getStringExtra("open_chat_id")?.let { state.pendingOpenChatId.value = it }
    intent?.getStringExtra("open_app")?.let { state.pendingOpenApp.value = it }
    if (intent?.action == Intent.ACTION_SEND) {
      // The image is copied into the cache: the sender's grant on its uri may not outlive this intent.
      val image = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { uri ->
        runCatching {
          val ext = intent.type.orEmpty().substringAfter('/').takeIf { it.isNotBlank() && it != "*" } ?: "jpeg"
          java.io.File(cacheDir, "share-${System.currentTimeMillis()}.$ext").also { f ->
            contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
          }
        }.getOrNull()
      }
      state.pendingShare.value = SharePayload(intent.getStringExtra(Intent.EXTRA_TEXT), image)
    }
    val data = intent?.data
    if (intent?.action == Intent.ACTION_VIEW && data != null) {
      // The contact card names its data row, whose data1 holds the login.
      if (intent.type == FenlevioContacts.MIME)
        contentResolver.query(data, arrayOf("data1"), null, null, null)?.use { c -> if (c.moveToFirst()) state.openUserByLogin(c.getString(0)) }
      else Deeplinks.parse(data.toString())?.let { link ->
        when (link.type) {
          "user" -> state.openUserByLogin(link.arg)
          "chat", "group" -> state.pendingOpenChatId.value = link.arg
          else -> state.pendingOpenApp.value = "seafile"
        }
      }
    }
  }
}

@Composable
private fun AppRoot(state: AppState) {
  // The session is read only once. Later changes come only through the login and logout callbacks.
  var loggedIn by remember { mutableStateOf(state.session.isLoggedIn) }
  var openChat by remember { mutableStateOf<ChatSummary?>(null) }
  // Start/stop realtime and the background service with the session.
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Keyed on loggedIn, this also runs on first composition while logged out, which calls stop. A
  // service start or stop failure is ignored, so realtime still follows the session.
  LaunchedEffect(loggedIn) {
    if (loggedIn) {
      state.startRealtime()
      runCatching { RealtimeService.start(ctx) }
      // Sync device contacts only when the contacts permission is granted.
      if (androidx.core.content.ContextCompat.checkSelfPermission(
              ctx,
              android.Manifest.permission.READ_CONTACTS
          ) == android.content.pm.PackageManager.PERMISSION_GRANTED
      ) {
        // This child coroutine is cancelled when loggedIn changes or this composable leaves. Sync
        // errors are swallowed.
        launch(kotlinx.coroutines.Dispatchers.IO) {
          runCatching {
            FenlevioContacts.syncDeviceContacts(ctx, state.auth)
          }
        }
      }
    } else {
      runCatching { RealtimeService.stop(ctx) }
      state.stopRealtime()
    }
  }
  if (!loggedIn) {
    LoginScreen(state.auth) {
      state.refreshModulesFromSession()  // load the resolved modules for this account
      loggedIn = true
    }
    return
  }
  // Open a requested chat once it is found in the chat list, then clear the request.
  val pendingChatId by state.pendingOpenChatId.collectAsState()
  // This sits above the lock check, so a requested chat can open behind the lock screen. The
  // request is cleared even when lookup fails or finds no match, so it is never retried.
  LaunchedEffect(pendingChatId) {
    val id = pendingChatId ?: return@LaunchedEffect
    runCatching { state.chats.getChats().firstOrNull { it.id == id } }.getOrNull()?.let { openChat = it }
    state.pendingOpenChatId.value = null
  }
  val locked by state.locked.collectAsState()
  val mode by state.mode.collectAsState()
  // The locked flag is ignored unless the lock is enabled. A pending share waits behind the lock.
  if (state.security.isLockEnabled() && locked) {
    LockScreen(state) { entered -> state.markUnlocked(entered) }
    return
  }
  val decoyMode = mode == dev.fenlevio.app.data.AppMode.DECOY
  dev.fenlevio.app.update.UpdateGate()
  // Announcements are hidden in decoy mode.
  if (!decoyMode) dev.fenlevio.app.ui.AnnouncementGate(state)
  // An incoming share takes over the app until it is handled or dismissed.
  val incomingShare by state.pendingShare.collectAsState()
  // A local copy lets the delegated state smart-cast to non-null.
  val share = incomingShare
  if (share != null) {
    dev.fenlevio.app.ui.ShareTargetScreen(state, share) { state.pendingShare.value = null }
    return
  }
  var showNewChat by remember { mutableStateOf(false) }
  var showNewGroup by remember { mutableStateOf(false) }
  var showProfile by remember { mutableStateOf(false) }

  // The active app surface; "chats" is the default.
  // Tracked so system Back returns to chats instead of exiting the app.
  var activeApp by remember { mutableStateOf("chats") }
  // A pending app request is consumed once into activeApp.
  val pendingApp by state.pendingOpenApp.collectAsState()
  LaunchedEffect(pendingApp) {
    val id = pendingApp ?: return@LaunchedEffect
    // This is taken without checking the allowlist; the effect below enforces it.
    activeApp = id
    state.pendingOpenApp.value = null
  }
  // An active app that is neither built in nor in the account's allowlist
  // falls back to chats, unless the account is an admin.
  val allowed by state.allowedModulesFlow.collectAsState()
  // This re-runs whenever the allowlist or the active app changes. An app opened by request, or
  // one whose module is later removed, drops back to chats.
  LaunchedEffect(allowed, activeApp) {
    val builtIn = setOf("chats", "mail", "contacts")
    if (activeApp !in builtIn && !state.isAdmin && activeApp !in allowed) activeApp = "chats"
  }
  val currentChat = openChat
  val atChatRoot = activeApp == "chats" && currentChat == null && !showNewChat && !showNewGroup && !showProfile
  // Back is disabled at the chat root so the system can leave the app. The order of cases follows
  // the render order below: the profile draws over everything, then other apps, then the create
  // screens, then an open conversation.
  androidx.activity.compose.BackHandler(enabled = !atChatRoot) {
    when {
      showProfile -> showProfile = false
      activeApp != "chats" -> activeApp = "chats"
      showNewGroup -> showNewGroup = false
      showNewChat -> showNewChat = false
      currentChat != null -> openChat = null
    }
  }
  if (showProfile) {
    ProfileScreen(
        state,
        onBack = { showProfile = false },
        onLogout = {
          scope.launch { runCatching { state.auth.logout() } }
          showProfile = false; loggedIn = false; openChat = null
        },
    )
    return
  }
  if (activeApp == "mail") {
    dev.fenlevio.app.ui.MailScreen(
        state, onShowProfile = { showProfile = true }, onAppChange = { activeApp = it })
    return
  }
  if (activeApp == "contacts") {
    dev.fenlevio.app.ui.ContactsScreen(
        state, onOpenProfile = { showProfile = true }, onOpenApp = { activeApp = it })
    return
  }
  if (activeApp == "openproject") {
    dev.fenlevio.app.ui.OpenProjectScreen(state, onAppChange = { activeApp = it })
    return
  }
  if (activeApp == "admin" && (state.isAdmin || "admin" in allowed)) {
    dev.fenlevio.app.ui.AdminScreen(state, onAppChange = { activeApp = it })
    return
  }
  if (activeApp == "announcements") {
    dev.fenlevio.app.ui.AnnouncementsScreen(state, onOpenApp = { activeApp = it })
    return
  }
  if (activeApp == "seafile") {
    dev.fenlevio.app.ui.SeaFileScreen(
        state,
        decoyMode,
        onLogout = {
          scope.launch { runCatching { state.auth.logout() } }
          activeApp = "chats"; loggedIn = false; openChat = null
        },
        onAppChange = { activeApp = it })
    return
  }
  if (showNewGroup) {
    dev.fenlevio.app.ui.GroupCreateScreen(state, onBack = { showNewGroup = false }, onCreated = { showNewGroup = false; openChat = it })
    return
  }
  if (showNewChat) {
    dev.fenlevio.app.ui.NewChatScreen(state, onCreated = { showNewChat = false; openChat = it }, onBack = { showNewChat = false })
    return
  }
  // Chat list ↔ conversation transition (slide + fade).
  androidx.compose.animation.AnimatedContent(
      targetState = openChat,
      transitionSpec = {
        val forward = targetState != null
        (slideInHorizontally(tween(260)) { if (forward) it else -it / 4 } +
                androidx.compose.animation.fadeIn(tween(220))) togetherWith
            (slideOutHorizontally(tween(260)) { if (forward) -it / 4 else it } +
                androidx.compose.animation.fadeOut(tween(220)))
      },
      label = "chatnav",
  ) { chat ->
    if (chat == null) {
      ChatListScreen(
          state,
          onOpenChat = { openChat = it },
          onNewChat = { showNewChat = true },
          onNewGroup = { showNewGroup = true },
          onProfile = { showProfile = true },
          onAppChange = { activeApp = it },
          decoy = decoyMode,
      )
    } else {
      ChatScreen(state, chat, onBack = { openChat = null })
    }
  }
}
