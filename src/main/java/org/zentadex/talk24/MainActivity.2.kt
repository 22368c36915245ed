/*
 * Builds the whole app UI for the single activity: it reads connection, error, announcement and
 * call state from the shared XMPP manager and call objects held by the application, and turns them
 * into navigation, dialogs, toasts and call notifications. Three activity-scoped view models are
 * created once under fixed keys and handed to every screen that needs roster, store or
 * anonymous-chat data. A navigation graph starting at Contacts links the screens, and a settings
 * sheet is layered over it. Effects keyed on connection state move the user between Login and
 * Contacts. Effects keyed on call state post or cancel ongoing call notifications.
 */
package org.zentadex.talk24

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.data.release.AndroidReleaseNotice
import org.zentadex.talk24.data.release.AndroidReleaseRepository
import org.zentadex.talk24.ui.anonymous.AnonymousChatViewModel
import org.zentadex.talk24.ui.anonymous.AnonymousChatViewModelFactory
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.RosterViewModelFactory
import org.zentadex.talk24.ui.store.StoreViewModel
import org.zentadex.talk24.ui.store.StoreViewModelFactory

/**
 * Single entry activity; all screens are Compose destinations inside it, so navigation, call
 * handling and connection lifecycle all run from this class's composition.
 */
class MainActivity : ComponentActivity() {

    /**
     * Getter with no backing field: each access reads the manager from the application object, so
     * every screen and callback here talks to the one application-wide instance rather than a copy
     * held by the activity.
     */
    val xmppManager: XmppManager get() = (application as Talk24App).xmppManager

    /**
     * Sets up edge-to-edge drawing, then builds the entire composition. savedInstanceState is also
     * read later to tell a first launch from a recreation when handling call actions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // App settings come from the composition local, and their uiLanguage and onion fields
            // feed the release check, the language sync and the setup callbacks below.
            val settings = LocalAppState.current.settings
            // The theme is fixed to light regardless of the system setting.
            Talk24Theme(darkTheme = false) {
                val context = LocalContext.current
                val navController = rememberNavController()
                // collectAsStateWithLifecycle only collects while the activity is at least
                // started, so these values stop updating in the background and resume on return.
                val connectionState by xmppManager.connectionState.collectAsStateWithLifecycle()
                val globalError by xmppManager.globalError.collectAsStateWithLifecycle()
                val announcement by xmppManager.announcements.collectAsStateWithLifecycle()
                val voiceCallCoordinator = (application as Talk24App).voiceCallCoordinator
                // activeCall feeds the notification effect's keys (peer and remote-video flag),
                // while voiceCallState below decides which call UI and which notification is
                // shown.
                val voiceCallActive by voiceCallCoordinator.activeCall.collectAsStateWithLifecycle()
                val voiceCallState by (application as Talk24App).voiceCallSessionManager.state.collectAsStateWithLifecycle()
                // Scope tied to this composition; logout, disconnect and settings writes are
                // launched here so they run off the click handler without blocking it.
                val scope = rememberCoroutineScope()
                // Roster ViewModel — activity-scoped so LoginScreen and
                // ContactsScreen share the same instance.
                val rosterViewModel: RosterViewModel = viewModel(
                    key = "shared_roster",
                    factory = RosterViewModelFactory(xmppManager),
                )
                // Contacts list used when opening an anonymous chat from Login, to decide whether
                // the peer is already in the roster.
                val rosterContacts by rosterViewModel.contacts.collectAsStateWithLifecycle()

                // Shared under a fixed key so StoreHub and StoreDetails see the same
                // selectedStore; the details route reads the selection set by the hub.
                val storeViewModel: StoreViewModel = viewModel(
                    key = "shared_store",
                    factory = StoreViewModelFactory(xmppManager),
                )

                // Built with the application context so the view model does not hold this
                // activity.
                val anonViewModel: AnonymousChatViewModel = viewModel(
                    key = "shared_anonymous",
                    factory = AnonymousChatViewModelFactory(applicationContext, xmppManager),
                )
                // Remembers whether the connection reached Authenticated since the last drop. The
                // connection-state effect at the end uses it so that only a loss of an
                // authenticated session sends the user back to Login.
                var connectionWasAuthenticated by remember { mutableStateOf(false) }

                // Created once per composition; the application context keeps the repository
                // independent of this activity instance.
                val releaseRepository = remember {
                    AndroidReleaseRepository(context.applicationContext)
                }
                // Null means no update dialog; the release check and the dialog's dismiss and
                // download handlers set it.
                var releaseNotice by remember {
                    mutableStateOf<AndroidReleaseNotice?>(null)
                }
                // Peer of an outgoing call waiting for the permission result.
                var pendingVoiceCallError by remember { mutableStateOf<String?>(null) }
                // Single-permission result for calls. The stored peer is read and cleared first,
                // so a later result cannot reuse it. Granted with a peer starts an outgoing call
                // to that peer; granted without one accepts the current invite; a denial does
                // nothing.
                val voiceCallPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { granted ->
                    val peer = pendingVoiceCallError
                    pendingVoiceCallError = null
                    if (granted && peer != null) {
                        voiceCallCoordinator.start(peer)
                    } else if (granted) {
                        voiceCallCoordinator.accept()
                    }
                }
                // Invite permissions are requested together; the invite is accepted only when
                // every requested permission is granted.
                val voiceCallInvitePermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { results ->
                    if (results.values.all { it }) {
                        voiceCallCoordinator.accept()
                    }
                }

                // Runs on first composition and again whenever the UI language changes, so the
                // release notice is fetched in the current language. A null result leaves no
                // dialog.
                LaunchedEffect(settings.uiLanguage) {
                    releaseNotice = releaseRepository.checkLatestRelease(
                        currentVersionName = BuildConfig.VERSION_NAME,
                        language = settings.uiLanguage,
                    )
                }

                // Call actions from the incoming-call notification arrive with the launch intent.
                LaunchedEffect(Unit) {
                    // Reads the coordinator from the application at the time the effect runs; it
                    // is the same object as voiceCallCoordinator above.
                    val voiceCalls = (application as Talk24App).voiceCallCoordinator
                    // This effect is keyed on Unit, so the launch intent's action is read once,
                    // when this composition first starts, and skipped when the activity is
                    // recreated from saved state. Accepting the call also moves to Contacts, and
                    // launchSingleTop keeps a second Contacts entry off the stack.
                    when (if (savedInstanceState == null) intent?.action else null) {
                        "ACTION_ACCEPT_CALL" -> {
                            voiceCalls.accept()
                            navController.navigate(Screen.CONTACTS) {
                                launchSingleTop = true
                            }
                        }
                        "ACTION_DECLINE_CALL" -> voiceCalls.decline()
                    }
                }

                // Everything inside this surface fills the screen on the theme's background; the
                // release dialog below is composed outside it.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                // Same app state object as settings came from, passed down to every destination
                // for tabs, status and the settings sheet.
                val appState = LocalAppState.current

                // Keep voice answer/hangup reachable globally (Android API 26+).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Restarts whenever the session state, the active peer, its remote-video flag
                    // or the pending outgoing peer changes. Each run re-registers the channel and
                    // then posts or cancels the matching notification, so the shown notification
                    // always follows the latest state.
                    LaunchedEffect(voiceCallState, voiceCallActive?.peer, voiceCallActive?.hasRemoteVideo, pendingVoiceCallError) {
                        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager

                        // High importance lets the invite show as a heads-up or full-screen alert;
                        // the channel plays no sound but vibrates.
                        val channel = NotificationChannelCompat.Builder(
                            "call_channel_id",
                            android.app.NotificationManager.IMPORTANCE_HIGH
                        )
                            .setName("Incoming calls")
                            .setDescription("Shown when someone is calling you")
                            .setSound(null, null)
                            .setVibrationEnabled(true)
                            .setShowBadge(false)
                            .setLightColor(Color.GREEN)
                            .build()

                        // Registered before any notify call so the channel exists when a
                        // notification is posted on it.
                        NotificationManagerCompat.from(this@MainActivity).createNotificationChannel(channel)

                        when (voiceCallState) {
                            is VoiceCallSessionState.Invite -> {
                                // Invite state: one ongoing notification with tap, Accept and
                                // Decline, each reopening this activity.
                                val peer = (voiceCallState as VoiceCallSessionState.Invite).peer
                                // Normal click → open the call screen inside the app
                                val openIntent = Intent(this@MainActivity, MainActivity::class.java).apply {
                                    // REORDER_TO_FRONT brings an already running instance of this
                                    // activity forward instead of stacking a new one.
                                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                }
                                // Request codes 0, 1 and 2 differ for open, accept and decline, so
                                // the three pending intents stay separate and each keeps its own
                                // action.
                                val openPendingIntent = PendingIntent.getActivity(
                                    this@MainActivity, 0, openIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                                // "Accept" button → start answer flow inside the app
                                val acceptIntent = Intent(this@MainActivity, MainActivity::class.java).apply {
                                    // Matches the action checked in the launch-intent effect
                                    // above, which accepts the call and moves to Contacts.
                                    action = "ACTION_ACCEPT_CALL"
                                }
                                val acceptPendingIntent = PendingIntent.getActivity(
                                    this@MainActivity, 1, acceptIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                                // "Decline" button → hang up now
                                val declineIntent = Intent(this@MainActivity, MainActivity::class.java).apply {
                                    // Matches the decline branch of the launch-intent effect,
                                    // which calls decline() on the coordinator.
                                    action = "ACTION_DECLINE_CALL"
                                }
                                val declinePendingIntent = PendingIntent.getActivity(
                                    this@MainActivity, 2, declineIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                                val notification = NotificationCompat.Builder(this@MainActivity, "call_channel_id")
                                    .setContentTitle(if ((voiceCallState as VoiceCallSessionState.Invite).isVideoCall) "📹 Video Call" else "📞 Voice Call")
                                    .setContentText("Call from $peer")
                                    .setSmallIcon(android.R.drawable.ic_menu_call)
                                    .setCategory(NotificationCompat.CATEGORY_CALL)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setFullScreenIntent(openPendingIntent, true)
                                    .setContentIntent(openPendingIntent)          // tapping opens call screen
                                    .addAction(android.R.drawable.ic_menu_call, "Accept",  acceptPendingIntent)
                                    .addAction(android.R.drawable.ic_delete,    "Decline", declinePendingIntent)
                                    .setOngoing(true)                             // can't swipe away while ringing
                                    .setAutoCancel(false)                         // stays until call ends
                                    .build()

                                // Id 1001 is reused for the invite, so a restart of this effect
                                // replaces the existing invite notification instead of adding
                                // another.
                                notificationManager.notify(1001, notification)
                            }

                            is VoiceCallSessionState.PendingOutgoing -> {
                                // Outgoing call that has not been answered yet: a simple ongoing
                                // notification showing the peer, without actions.
                                val peer = (voiceCallState as VoiceCallSessionState.PendingOutgoing).peer
                                // Show outgoing call notification
                                val notification = NotificationCompat.Builder(this@MainActivity, "call_channel_id")
                                    .setContentTitle("📞 Calling…")
                                    .setContentText(peer)
                                    .setSmallIcon(android.R.drawable.ic_menu_call)
                                    .setCategory(NotificationCompat.CATEGORY_CALL)
                                    .setOngoing(true)
                                    .build()

                                // Id 1002 keeps the outgoing notification apart from the invite's
                                // 1001, and it too is replaced on each rerun.
                                notificationManager.notify(1002, notification)
                            }
                            else -> {
                                // Clear notifications when not in call
                                notificationManager.cancel(1001)
                                // Any other state cancels both ids. Example: Invite changes to
                                // InCall, the effect restarts, falls through to this branch and
                                // removes the ringing notification.
                                notificationManager.cancel(1002)
                            }
                        }
                    }
                }

                // In-app call UI layered over the navigation content: a dialog for an invite, the
                // call screen for a live or outgoing call, and nothing for any other state.
                when (voiceCallState) {
                    is VoiceCallSessionState.Invite -> {
                        VoiceCallInviteDialog(
                            peer = (voiceCallState as VoiceCallSessionState.Invite).peer,
                            isVideoCall = (voiceCallState as VoiceCallSessionState.Invite).isVideoCall,
                            onAccept = {
                                val needsMicPermission = ContextCompat.checkSelfPermission(
                                    this@MainActivity,
                                    android.Manifest.permission.RECORD_AUDIO,
                                ) != PackageManager.PERMISSION_GRANTED
                                val needsCameraPermission = (voiceCallState as VoiceCallSessionState.Invite).isVideoCall &&
                                    ContextCompat.checkSelfPermission(
                                        this@MainActivity,
                                        android.Manifest.permission.CAMERA,
                                    ) != PackageManager.PERMISSION_GRANTED
                                val permissions = mutableListOf<String>()
                                if (needsMicPermission) permissions.add(android.Manifest.permission.RECORD_AUDIO)
                                if (needsCameraPermission) permissions.add(android.Manifest.permission.CAMERA)
                                if (permissions.isNotEmpty()) {
                                    // No pending peer: a granted permission accepts the invite.
                                    pendingVoiceCallError = null
                                    // All missing permissions are requested in one launch.
                                    voiceCallInvitePermissionLauncher.launch(permissions.toTypedArray())
                                } else {
                                    // Nothing is missing (mic granted, and camera granted or not
                                    // needed), so the invite is accepted at once. Example: a video
                                    // invite with mic already granted but camera not gives a list
                                    // holding only CAMERA, which goes to the launcher instead of
                                    // reaching this line.
                                    voiceCallCoordinator.accept()
                                }
                            },
                            onDecline = { voiceCallCoordinator.decline() },
                        )
                    }
                    is VoiceCallSessionState.InCall -> {
                        // Live call; the remote-video flag lets the screen decide whether to show
                        // the peer's video.
                        VoiceCallScreen(
                            peer = (voiceCallState as VoiceCallSessionState.InCall).peer,
                            isVideoCall = (voiceCallState as VoiceCallSessionState.InCall).isVideoCall,
                            remoteVideoAvailable = (voiceCallState as VoiceCallSessionState.InCall).hasRemoteVideo,
                            onHangUp = { voiceCallCoordinator.hangUp() },
                        )
                    }
                    is VoiceCallSessionState.PendingOutgoing -> {
                        // Caller side before the answer: isCaller is set and remote video is
                        // forced off because no peer media exists yet.
                        VoiceCallScreen(
                            peer = (voiceCallState as VoiceCallSessionState.PendingOutgoing).peer,
                            isCaller = true,
                            isVideoCall = (voiceCallState as VoiceCallSessionState.PendingOutgoing).isVideoCall,
                            remoteVideoAvailable = false,
                            onHangUp = { voiceCallCoordinator.hangUp() },
                        )
                    }
                    else -> Unit
                }

                // Show the global error as a Toast.
                globalError?.let { error ->
                    val toastText = if (error == "Server is not running, login unavailable") {
                        // Only this exact server message is swapped for a localized string; any
                        // other error text is shown unchanged.
                        getString(R.string.server_not_running)
                    } else {
                        error
                    }
                    // Keyed on the error so each new error shows one long toast; the manager is
                    // then asked to clear it so the same error is not shown again on
                    // recomposition.
                    LaunchedEffect(globalError) {
                        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show()
                        xmppManager.clearError()
                    }
                }

                // Maps each announcement kind to a localized string; null (no announcement) gives
                // no text.
                val announcementText = when (announcement) {
                    XmppManager.Announcement.Reconnecting -> getString(R.string.announcement_reconnecting)
                    XmppManager.Announcement.Reconnected -> getString(R.string.announcement_reconnected)
                    XmppManager.Announcement.Authenticated -> getString(R.string.announcement_authenticated)
                    XmppManager.Announcement.Restored -> getString(R.string.announcement_restored)
                    XmppManager.Announcement.Disconnected -> getString(R.string.announcement_disconnected)
                    null -> null
                }
                // Keyed on the announcement, so a toast appears only when the value changes, and a
                // null value shows nothing.
                LaunchedEffect(announcement) {
                    announcementText?.let { text ->
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                    }
                }

                // Both callbacks read connectionState at the time they fire. A disconnect request
                // is acted on only from Authenticated, and a reconnect only from Disconnected, so
                // repeated lifecycle events during a transition are ignored.
                ConnectionLifecycleObserver(
                    onDisconnect = {
                        if (connectionState == XmppManager.ConnectionState.Authenticated) {
                            // Keep-alive is stopped before disconnecting, in one coroutine, so no
                            // keep-alive is sent while the connection is closing.
                            scope.launch {
                                xmppManager.stopPresenceKeepAlive()
                                xmppManager.disconnect()
                            }
                        }
                    },
                    onReconnect = {
                        if (connectionState == XmppManager.ConnectionState.Disconnected) {
                            // Login is shown first and then the connection is started;
                            // launchSingleTop avoids stacking a second Login if it is already on
                            // top.
                            navController.navigate(Screen.LOGIN) {
                                launchSingleTop = true
                            }
                            xmppManager.connect()
                        }
                    },
                )

                Box(modifier = Modifier.fillMaxSize()) {
                    // Contacts is the start destination; the connection-state effect at the end
                    // moves the user to Login only after an authenticated session is lost.
                    NavHost(
                        navController = navController,
                        startDestination = Screen.CONTACTS,
                        enterTransition = {
                            slideIntoContainer(
                                AnimatedContentTransitionScope.SlideDirection.Start,
                                animationSpec =
                                    androidx.compose.animation.core.tween(Anim.SCREEN_MS),
                            )
                        },
                        exitTransition = {
                            slideOutOfContainer(
                                AnimatedContentTransitionScope.SlideDirection.Start,
                                animationSpec =
                                    androidx.compose.animation.core.tween(Anim.SCREEN_MS),
                                targetOffset = { it / 3 },
                            )
                        },
                        popEnterTransition = {
                            slideIntoContainer(
                                AnimatedContentTransitionScope.SlideDirection.End,
                                animationSpec =
                                    androidx.compose.animation.core.tween(Anim.SCREEN_MS),
                                initialOffset = { it / 3 },
                            )
                        },
                        popExitTransition = {
                            slideOutOfContainer(
                                AnimatedContentTransitionScope.SlideDirection.End,
                                animationSpec =
                                    androidx.compose.animation.core.tween(Anim.SCREEN_MS),
                            )
                        },
                    ) {
                        // Login gets the shared roster view model so it sees the same contacts
                        // list as the Contacts screen.
                        composable(Screen.LOGIN) {
                            LoginScreen(
                                xmppManager = xmppManager,
                                rosterViewModel = rosterViewModel,
                                appState = appState,
                                onNavigateToContacts = {
                                    navController.navigate(Screen.CONTACTS)
                                },
                                onNavigateToSettings = {
                                    appState.setSettingsSheetOpen(true)
                                },
                                onNavigateToSetup = {
                                    navController.navigate(Screen.SETUP)
                                },
                                onNavigateToManualSetup = {
                                    navController.navigate(Screen.MANUAL_SETUP)
                                },
                                onNavigateToAnonymous = {
                                    navController.navigate(Screen.ANONYMOUS)
                                },
                                onNavigateToAnonymousChat = { peer ->
                                    // Open the chat directly; add the peer to the roster
                                    // first if it isn't there yet.
                                    val bare = peer.lowercase().substringBefore('/')
                                    if (appState.isContactsLoaded &&
                                        rosterContacts.any { it.jid.lowercase() == bare }) {
                                        appState.openChatTabForPeer(bare, navController)
                                    } else {
                                        // Not found, or contacts not loaded yet: the bare JID is
                                        // added with no display name, Login is removed from the
                                        // stack as Contacts opens, and then the chat tab is
                                        // opened.
                                        rosterViewModel.addContact(
                                            object : RosterViewModel.QuickAddContact {
                                                override val jid = bare
                                                override val displayName: String? = null
                                            }
                                        )
                                        navController.navigate(Screen.CONTACTS) {
                                            popUpTo(Screen.LOGIN) { inclusive = true }
                                        }
                                        appState.openChatTabForPeer(bare, navController)
                                    }
                                },
                            )
                        }

                        // Main screen; it receives all three shared view models and the nav
                        // controller for its own in-screen navigation.
                        composable(Screen.CONTACTS) {
                            ContactsScreen(
                                xmppManager = xmppManager,
                                appState = appState,
                                rosterViewModel = rosterViewModel,
                                storeViewModel = storeViewModel,
                                anonViewModel = anonViewModel,
                                navController = navController,
                                onManageRoster = {
                                    navController.navigate(Screen.MANAGE_CONTACTS)
                                },
                                onLogout = {
                                    scope.launch {
                                        // Stop keep-alive, announce unavailable, then disconnect,
                                        // in that order inside one coroutine. The desired status
                                        // is set to Offline right away, without waiting for these
                                        // steps to finish.
                                        xmppManager.stopKeepAlive()
                                        xmppManager.sendUnavailable()
                                        xmppManager.disconnect()
                                    }
                                    appState.setDesiredStatus(UserStatus.Offline)
                                },
                                onSwitchAccount = {
                                    // Credentials are kept; LoginScreen clears them
                                    // explicitly when the user asks for it.
                                    val currentDesired = appState.desiredStatus
                                    val persistedDesired = appState.loadedDesiredStatus
                                    when {
                                        // Either an online status in this session or an online
                                        // status loaded from storage is set to Offline, so the
                                        // next start does not try to reconnect the account being
                                        // left.
                                        currentDesired.isConnected -> {
                                            appState.setDesiredStatus(UserStatus.Offline)
                                        }
                                        persistedDesired.isConnected -> {
                                            appState.setDesiredStatus(UserStatus.Offline)
                                        }
                                    }
                                    // Tear down the live session and log out of the account.
                                    scope.launch {
                                        // Same teardown as logout, followed by the account logout
                                        // in the same coroutine, so logout runs only after the
                                        // disconnect call has returned.
                                        xmppManager.stopKeepAlive()
                                        xmppManager.sendUnavailable()
                                        xmppManager.disconnect()
                                        (application as Talk24App).accountManager.logout()
                                    }
                                    navController.navigate(Screen.LOGIN) {
                                        // Contacts is popped inclusively, so going back from Login
                                        // does not return to the old account's contact list.
                                        popUpTo(Screen.CONTACTS) { inclusive = true }
                                    }
                                },
                                onExit = { finish() },
                            )
                        }

                        // Back goes forward to Contacts and removes this entry, so Manage Contacts
                        // is not left on the stack.
                        composable(Screen.MANAGE_CONTACTS) {
                            ManageContactsScreen(
                                xmppManager = xmppManager,
                                appState = appState,
                                rosterViewModel = rosterViewModel,
                                onBackToContacts = {
                                    navController.navigate(Screen.CONTACTS) {
                                        popUpTo(Screen.MANAGE_CONTACTS) { inclusive = true }
                                    }
                                },
                            )
                        }

                        composable(Screen.STORE_DETAILS) {
                            // The selection lives in the shared store view model; it is set by
                            // StoreHub before navigating here.
                            val selectedStore = storeViewModel.selectedStore
                            if (selectedStore == null) {
                                // No store selected: go back to Contacts instead of
                                // showing a blank screen.
                                LaunchedEffect(Unit) {
                                    // Runs once on entry with no selection, replacing this entry
                                    // with Contacts.
                                    navController.navigate(Screen.CONTACTS) {
                                        popUpTo(Screen.STORE_DETAILS) { inclusive = true }
                                    }
                                }
                            } else {
                                // The back handler pops this entry and then clears the selection
                                // in the shared view model.
                                StoreDetailsScreen(
                                    xmppManager = xmppManager,
                                    appState = appState,
                                    navController = navController,
                                    store = selectedStore,
                                    onBack = {
                                        navController.popBackStack()
                                        storeViewModel.selectStore(null)
                                    },
                                )
                            }
                        }

                        composable(Screen.STORE_HUB) {
                            StoreHubScreen(
                                xmppManager = xmppManager,
                                storeViewModel = storeViewModel,
                                onOpenStore = { store ->
                                    storeViewModel.selectStore(store)
                                    navController.navigate(Screen.STORE_DETAILS)
                                },
                                onBackToContacts = {
                                    navController.navigate(Screen.CONTACTS) {
                                        popUpTo(Screen.STORE_HUB) { inclusive = true }
                                    }
                                },
                                onOpenSettings = {
                                    appState.setSettingsSheetOpen(true)
                                },
                            )
                        }

                        composable(Screen.SETUP) {
                            // Both are remembered for the life of this destination, so
                            // recomposition does not build a new client or repository.
                            val api = remember { ApiClient() }
                            val setupRepository = remember {
                                SetupRepository(
                                    BuildConfig.SETUP_API_BASE_URL,
                                    api,
                                )
                            }
                            SetupScreen(
                                xmppManager = xmppManager,
                                appState = appState,
                                setupRepository = setupRepository,
                                onBack = { navController.popBackStack() },
                                onConfigured = { server, domain ->
                                    scope.launch {
                                        // Server WebSocket URL and domain are written together in
                                        // one settings update, launched in the composition scope.
                                        appState.updateSettings(
                                            settings.copy(
                                                onionUrl = server.xmppWsUrl,
                                                onionDomain = domain,
                                            ),
                                        )
                                    }
                                    navController.popBackStack(Screen.LOGIN, inclusive = false)
                                },
                            )
                        }

                        composable(Screen.MANUAL_SETUP) {
                            ManualSetupScreen(
                                appState = appState,
                                onBack = { navController.popBackStack() },
                            )
                        }

                        composable(Screen.ANONYMOUS) {
                            AnonymousMenuScreen(
                                xmppManager = xmppManager,
                                anonViewModel = anonViewModel,
                                onNavigateToLogin = { domain ->
                                    scope.launch {
                                        // The domain is saved asynchronously while navigation to
                                        // Login happens at once, so Login may compose before the
                                        // new domain is stored.
                                        appState.updateSettings(settings.copy(onionDomain = domain))
                                    }
                                    navController.navigate(Screen.LOGIN)
                                },
                                onNavigateToHome = {
                                    navController.navigate(Screen.CONTACTS) {
                                        popUpTo(Screen.ANONYMOUS) { inclusive = true }
                                    }
                                },
                                onNavigateToChat = { peer ->
                                    // Open the chat tab unless the anonymous session
                                    // is still pending.
                                    anonViewModel.startChat(peer)
                                    when (anonViewModel.anonymousSession) {
                                        is AnonymousChatViewModel.AnonymousSession.None,
                                        is AnonymousChatViewModel.AnonymousSession.LoggedIn -> {
                                            // With no anonymous session or a logged-in one, the
                                            // chat tab opens now; while the session is Pending,
                                            // nothing opens here.
                                            appState.openChatTabForPeer(peer, navController)
                                        }
                                        is AnonymousChatViewModel.AnonymousSession.Pending -> {}
                                    }
                                },
                            )
                        }

                        composable(Screen.CHAT) {
                            ChatScreen(
                                xmppManager = xmppManager,
                                appState = appState,
                                onBackToContacts = {
                                    navController.navigate(Screen.CONTACTS) {
                                        // Leaving chat replaces the chat entry with Contacts
                                        // instead of popping back.
                                        popUpTo(Screen.CHAT) { inclusive = true }
                                    }
                                },
                            )
                        }

                        composable(Screen.PHONEBOOK) {
                            PhonebookScreen(
                                xmppManager = xmppManager,
                                appState = appState,
                                onBackToChat = {
                                    navController.navigate(Screen.ANONYMOUS)
                                },
                                onNavigateToChat = { peer ->
                                    appState.openChatTabForPeer(peer, navController)
                                },
                            )
                        }
                    }

                    // Drawn over the navigation content inside the same box; visibility follows
                    // the app state's sheet flag, and onClose clears it.
                    SettingsSheetScreen(
                        xmppManager = xmppManager,
                        appState = appState,
                        isOpen = appState.isSettingsSheetOpen,
                        onLogout = {
                            appState.setDesiredStatus(UserStatus.Offline)
                            scope.launch {
                                (application as Talk24App).accountManager.logout()
                            }
                            navController.navigate(Screen.LOGIN) {
                                // Logout here sets Offline and logs the account out, then removes
                                // Contacts from the stack as Login opens.
                                popUpTo(Screen.CONTACTS) { inclusive = true }
                            }
                        },
                        settings = settings,
                        canLogout = appState.canLogout,
                        currentOnionUrl = settings.onionUrl,
                        videoCalls = BuildConfig.VIDEO_CALLS_ENABLED,
                        onCreateRoom = { localPart, name, description, _ ->
                            xmppManager.createRoom(localPart, name, description, isPublic = true, joinOnSuccess = true)
                        },
                        isAuthenticated = connectionState ==
                            org.zentadex.talk24.data.XmppManager.ConnectionState.Authenticated,
                        // Disconnect and go back to login after a server change.
                        onReconnectToNewServer = { newUrl ->
                            val persisted = appState.desiredStatus
                            if (persisted.isConnected) {
                                // An online desired status is written back unchanged so the app
                                // still aims to be online after it reconnects to the new server.
                                scope.launch { appState.setDesiredStatus(persisted) }
                            }
                            scope.launch {
                                // Keep-alive is stopped before the disconnect, as in the other
                                // teardown paths, and a long toast tells the user about the server
                                // change.
                                xmppManager.stopKeepAlive()
                                xmppManager.disconnect()
                            }
                            navController.navigate(Screen.LOGIN) {
                                popUpTo(Screen.CONTACTS) { inclusive = true }
                            }
                            Toast.makeText(
                                this@MainActivity,
                                getString(R.string.settings_reconnect_to_new_server),
                                Toast.LENGTH_LONG,
                            ).show()
                        },
                        onClose = { appState.setSettingsSheetOpen(false) },
                    )

                }
                }

                // Copied to a local value so the smart cast to non-null holds inside the dialog's
                // callbacks.
                val releaseNoticeState = releaseNotice
                if (releaseNoticeState != null) {
                    ReleaseUpdateDialog(
                        notice = releaseNoticeState,
                        onDismiss = { releaseNotice = null },
                        onDownload = {
                            try {
                                // Opens the download URL in whatever app handles VIEW for it. The
                                // notice is cleared only after the start succeeds, so on failure
                                // the dialog stays and a toast is shown instead.
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        releaseNoticeState.downloadUrl.toUri(),
                                    ),
                                )
                                releaseNotice = null
                            } catch (_: Exception) {
                                showToast("Ошибка открытия ссылки.")
                            }
                        },
                    )
                }

                // Apply the persisted UI language to the app's resources.
                LaunchedEffect(settings.uiLanguage) {
                    // Reruns when the stored UI language changes, applying it to this activity's
                    // resources.
                    syncAppLanguage(this@MainActivity, settings)
                }

                // Navigate on connection state changes.
                LaunchedEffect(connectionState) {
                    // Runs on every change of connection state and moves the user between Login
                    // and Contacts.
                    when (connectionState) {
                        XmppManager.ConnectionState.Authenticated -> {
                            connectionWasAuthenticated = true
                            // Navigates only when not already on Contacts, and pops Login
                            // inclusively so back from Contacts does not return to Login.
                            if (navController.currentDestination?.route != Screen.CONTACTS) {
                                navController.navigate(Screen.CONTACTS) {
                                    popUpTo(Screen.LOGIN) { inclusive = true }
                                }
                            }
                        }
                        XmppManager.ConnectionState.Error,
                        XmppManager.ConnectionState.Disconnected -> {
                            // The flag is read and then reset, so a single loss of an
                            // authenticated session triggers at most one redirect.
                            val wasAuthenticated = connectionWasAuthenticated
                            connectionWasAuthenticated = false
                            // Redirects only if the session had been authenticated and the user is
                            // on Contacts. Example: on a cold start Contacts is shown while
                            // Disconnected and the flag is false, so the user stays on Contacts.
                            if (wasAuthenticated && navController.currentDestination?.route == Screen.CONTACTS) {
                                navController.navigate(Screen.LOGIN) {
                                    popUpTo(Screen.CONTACTS) { inclusive = true }
                                }
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

}
