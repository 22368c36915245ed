/*
 * Hosts the app's whole Compose UI in a single activity. Before any context is attached it applies
 * the UI language stored on the application object, and it tells the XMPP manager whether the app
 * is in the foreground as the activity starts and stops. It draws nothing but a spinner until the
 * first settings value arrives, then builds the shared view models and a navigation graph. Each
 * route carries URI-encoded JIDs, and each room screen gets a ChatViewModel keyed by a screen
 * prefix plus the room JID. Around the NavHost sit a connection banner, a bottom bar, a voice call
 * overlay, server announcements, a captcha dialog, an error snackbar and a release-notice dialog.
 * New intents go into a shared flow that the composition collects, and the companion helpers turn
 * UI callbacks into calls on the XMPP manager or the call coordinator.
 */
package org.zentadex.talk24

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import org.zentadex.talk24.ui.chat.routes.Talk24ChatRouteScreen
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.room.RoomConfigScreen
import org.zentadex.talk24.ui.chat.components.ParticipantDetailsScreen
import org.zentadex.talk24.ui.roster.ContactDetailsScreen
import org.zentadex.talk24.ui.room.RoomDirectoryScreen
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.data.release.AndroidReleaseNotice
import org.zentadex.talk24.data.release.AndroidReleaseRepository
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.ServerAnnouncement
import org.zentadex.talk24.ui.about.AboutScreen
import org.zentadex.talk24.ui.admin.AdminCommandsScreen
import org.zentadex.talk24.ui.admin.ServerAdminScreen
import org.zentadex.talk24.ui.anonymous.AnonymousChatViewModel
import org.zentadex.talk24.ui.anonymous.AnonymousSessionScreen
import org.zentadex.talk24.ui.anonymous.AnonymousChatViewModelFactory
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.call.CallLogScreen
import org.zentadex.talk24.ui.room.RoomAuditScreen
import org.zentadex.talk24.ui.room.RoomAuditViewModel
import org.zentadex.talk24.ui.room.RoomAuditViewModelFactory
import org.zentadex.talk24.ui.room.RoomProfileScreen
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.call.VoiceCallOverlay
import org.zentadex.talk24.ui.call.VoiceCallUi
import org.zentadex.talk24.ui.call.callParticipantLocal
import org.zentadex.talk24.ui.call.voiceCallPeerJid
import org.zentadex.talk24.ui.components.AnnouncementOverlay
import org.zentadex.talk24.ui.components.BottomDestination
import org.zentadex.talk24.ui.components.CaptchaDialog
import org.zentadex.talk24.ui.components.MainBottomNavigation
import org.zentadex.talk24.ui.login.LoginScreen
import org.zentadex.talk24.ui.login.LoginViewModel
import org.zentadex.talk24.ui.mail.MailScreen
import org.zentadex.talk24.ui.media.ImagePreviewScreen
import org.zentadex.talk24.ui.mail.MailViewModel
import org.zentadex.talk24.ui.mail.MailViewModelFactory
import org.zentadex.talk24.ui.mix.MixChannelsScreen
import org.zentadex.talk24.ui.mix.MixChannelsViewModel
import org.zentadex.talk24.ui.mix.MixChannelsViewModelFactory
import org.zentadex.talk24.ui.login.LoginViewModelFactory
import org.zentadex.talk24.ui.level.PrestigeLevelScreen
import org.zentadex.talk24.ui.login.RegisterScreen
import org.zentadex.talk24.ui.profile.ImportantRecordsScreen
import org.zentadex.talk24.ui.profile.MyProfileScreen
import org.zentadex.talk24.ui.roster.ProfileScreen
import org.zentadex.talk24.ui.roster.RosterScreen
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.RosterViewModelFactory
import org.zentadex.talk24.ui.roster.components.ConnectionStatusBanner
import org.zentadex.talk24.ui.store.BagScreen
import org.zentadex.talk24.ui.store.CryptoRechargeScreen
import org.zentadex.talk24.ui.store.RechargeAgencyScreen
import org.zentadex.talk24.ui.store.StoreScreen
import org.zentadex.talk24.ui.settings.SettingsScreen
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.SettingsViewModelFactory
import org.zentadex.talk24.ui.store.StoreViewModel
import org.zentadex.talk24.ui.store.StoreViewModelFactory
import org.zentadex.talk24.ui.theme.Talk24Theme
import org.zentadex.talk24.util.AppProtection
import org.zentadex.talk24.ui.entertainment.RoomPollResultsScreen
import org.zentadex.talk24.ui.entertainment.RoomPollScreen
import org.zentadex.talk24.ui.entertainment.RoomEntertainmentHubScreen
import org.zentadex.talk24.ui.entertainment.RoomAudioStageEntertainmentScreen
import org.zentadex.talk24.ui.entertainment.RoomActivityScoreboardScreen
import org.zentadex.talk24.ui.entertainment.RoomGameScoreboardScreen
import org.zentadex.talk24.ui.entertainment.RoomDrawGuessScreen
import org.zentadex.talk24.ui.entertainment.RoomGameScreen
import org.zentadex.talk24.ui.entertainment.RoomTriviaRushScreen
import org.zentadex.talk24.ui.entertainment.RoomLudoWheelScreen
import org.zentadex.talk24.ui.entertainment.RoomSpinBottleScreen
import org.zentadex.talk24.ui.entertainment.RoomVaultHuntScreen
import org.zentadex.talk24.ui.entertainment.RoomSlot777Screen

class MainActivity : ComponentActivity() {
    /**
     * There is no replay, so an intent emitted while nothing is collecting is lost. The single
     * buffer slot lets onNewIntent's tryEmit succeed without suspending when the collector is
     * busy. A second intent that arrives while the slot is still full makes tryEmit return false,
     * and that intent is dropped.
     */
    internal val incomingIntents = MutableSharedFlow<Intent>(extraBufferCapacity = 1)

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, which registerForActivityResult requires. Its Boolean result is routed through
     * permissionResultCallback.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ::permissionResultCallback
    )

    /**
     * Lazy because the application object is not usable while the activity is being constructed;
     * the first read happens in onCreate or onStart. The cast throws ClassCastException if the
     * application is not a Talk24App.
     */
    val settingsRepository by lazy { (application as Talk24App).settingsRepository }
    /**
     * The same application-owned instance is shared by every screen below. onStart and onStop
     * toggle its foreground flag, and onLogout disconnects it.
     */
    val xmppManager by lazy { (application as Talk24App).xmppManager }

    /**
     * Runs before onCreate, so the settings flow cannot be read yet and the language tag comes
     * from the application object instead. If the application is not a Talk24App, or it has no
     * current language, the tag falls back to "en". For example, a tag of "es" yields a Spanish
     * Locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val app = newBase.applicationContext as? Talk24App
        val langTag = app?.currentUiLanguage ?: "en"
        val locale = Locale.forLanguageTag(langTag)
        // Also changes the JVM-wide default locale, so locale-aware formatting outside Android
        // resources follows the same language.
        Locale.setDefault(locale)
        // The base context's configuration gets the new locale and is wrapped in a configuration
        // context, so resources resolved through this activity use the chosen language.
        val conf = newBase.resources.configuration
        conf.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(conf))
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the manager sees foreground as true only while the activity is
        // started.
        xmppManager.setAppForeground(true)
    }

    override fun onStop() {
        super.onStop()
        // Cleared on every stop, including when the activity stops before a language-driven
        // recreate.
        xmppManager.setAppForeground(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The protection assessment only produces a warning log; startup continues whatever risks
        // it reports.
        AppProtection.assess(this).let { assessment ->
            if (assessment.hasAnyRisk) {
                Log.w("MainActivity", "Security signals detected: ${assessment.summary()}; app startup continues.")
            }
        }

        // Bound to the activity's lifecycle scope, so collection stops when the activity is
        // destroyed. Each settings value is handed to a UiLanguageCollector built around this
        // activity.
        lifecycleScope.launch {
            settingsRepository.settingsFlow.collect(UiLanguageCollector<AppSettings>(this@MainActivity))
        }

        // Ask for POST_NOTIFICATIONS on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The result reaches permissionResultCallback, which forwards it to
            // onRecordAudioPermissionResult, whose body does nothing. A denial therefore changes
            // nothing on this screen.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Called before setContent so content is laid out behind the system bars. AppContent's
        // safeDrawingPadding then keeps the visible content clear of them.
        enableEdgeToEdge()
        setContent {
            // An initial value of null means the settings have not loaded yet. While it is null
            // only a spinner is shown, so everything inside the theme can rely on a real
            // AppSettings value.
            val settingsState = settingsRepository.settingsFlow.collectAsStateWithLifecycle(initialValue = null)
            val settings = settingsState.value
            if (settings == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The theme receives the full settings object, and onCreateContent runs only after
                // settings exist.
                Talk24Theme(settings) {
                    onCreateContent(this@MainActivity, settings)
                }
            }
        }
    }

    /**
     * Everything below the theme: the view models shared by the screens, the session and intent
     * effects, the main screen and the release notice.
     */
    @Composable
    private fun onCreateContent(activity: MainActivity, settings: AppSettings) {
        // The application object owns the call coordinator and the session manager, so their state
        // outlives this composition.
        val app = activity.application as Talk24App
        val navController = rememberNavController()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // These calls sit outside the NavHost, so the view models belong to the activity's
        // ViewModelStore. Every route receives these same instances as parameters instead of
        // getting a per-destination copy.
        val rosterViewModel: RosterViewModel = viewModel(factory = RosterViewModelFactory(xmppManager))
        val storeViewModel: StoreViewModel = viewModel(factory = StoreViewModelFactory(xmppManager))
        // Gets the application context rather than the activity, so the view model does not hold
        // the activity after a recreate.
        val anonymousChatViewModel: AnonymousChatViewModel = viewModel(factory = AnonymousChatViewModelFactory(context.applicationContext, xmppManager))
        // Every collectAsStateWithLifecycle below stops collecting while the activity is below
        // STARTED and resumes from the flow's current value.
        val connectionState = xmppManager.connectionState.collectAsStateWithLifecycle()
        val voiceCall = app.voiceCallCoordinator.activeCall.collectAsStateWithLifecycle()
        val audioStage = app.voiceCallSessionManager.state.collectAsStateWithLifecycle()
        val contacts = rosterViewModel.contacts.collectAsStateWithLifecycle()
        val announcements = xmppManager.announcements.collectAsStateWithLifecycle()
        val globalError = xmppManager.globalError.collectAsStateWithLifecycle()
        // Passed to navigationEffect together with the connection state.
        val serviceStarted = remember { mutableStateOf(false) }
        val bottomBarHidden = remember { mutableStateOf(false) }
        val voiceCallMinimized = remember { mutableStateOf(false) }
        // A null value means no dialog. checkReleaseNotice can fill it in, and
        // dismissReleaseNotice and openReleaseUrl clear it.
        val releaseNotice = remember { mutableStateOf<AndroidReleaseNotice?>(null) }
        // One microphone-permission launcher shared by the roster, the call log and the call
        // overlay. Its result goes to onRecordAudioPermissionResult.
        val onPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), ::onRecordAudioPermissionResult)
        // This is the route pattern of the current destination, such as
        // "chat/{jid}?msgId={msgId}", not the filled-in path.
        val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

        // Both navigate after suspending on flows, so they are kept on the main thread whatever
        // dispatcher the composition's effects run on.
        LaunchedEffect(connectionState.value) {
            // Keyed on the connection state value, so each state change cancels the previous run
            // and starts navigationEffect again.
            withContext(Dispatchers.Main.immediate) { activity.navigationEffect(navController, connectionState, serviceStarted) }
        }
        // The Unit key makes this start once and keep collecting new intents for as long as this
        // composition lives.
        LaunchedEffect(Unit) { withContext(Dispatchers.Main.immediate) { collectIncomingIntents(activity, navController) } }
        // Keyed on the UI language, so changing it reruns both steps. runCatching swallows
        // anything thrown by the release check, so a failed lookup leaves releaseNotice as it was.
        LaunchedEffect(settings.uiLanguage) {
            activity.recreateIfLanguageChanged(settings)
            runCatching { checkReleaseNotice(AndroidReleaseRepository(context), settings, context, releaseNotice) }
        }
        // Runs on every route change so the bottom-bar suppression flag follows the visible
        // screen.
        LaunchedEffect(currentRoute) { updateSuppressBottomBar(currentRoute, bottomBarHidden) }
        // Reruns whenever the call state object changes.
        LaunchedEffect(voiceCall.value) { updateVoiceCallMinimized(voiceCall, voiceCallMinimized) }

        // Values are read out of their State objects here, so a change in any flow recomposes this
        // function and passes fresh values down.
        AppContent(
            navController = navController,
            appSettings = settings,
            connectionStatus = connectionStateOf(connectionState),
            voiceCallUi = voiceCallUiOf(voiceCall),
            activity = activity,
            contacts = contactsOf(contacts),
            rosterViewModel = rosterViewModel,
            scope = scope,
            context = context,
            coordinator = app.voiceCallCoordinator,
            onPermission = onPermission,
            anonymousChatViewModel = anonymousChatViewModel,
            storeViewModel = storeViewModel,
            audioStageState = audioStageOf(audioStage),
            voiceCallMinimized = voiceCallMinimized,
            bottomBarHidden = bottomBarHidden,
            serverAnnouncements = announcementsOf(announcements),
            serverErrorMessage = stringValueOf(globalError)
        )

        // The dialog stays while a notice is set. For a forced notice neither callback clears it,
        // so it cannot be closed.
        releaseNotice.value?.let { notice ->
            ReleaseUpdateDialog(
                notice = notice,
                onDismiss = { dismissReleaseNotice(notice, releaseNotice) },
                onConfirm = { openReleaseUrl(activity, notice, releaseNotice) }
            )
        }
    }

    // Opens a group chat ("muc/...") or a direct chat ("chat/...") for the given JID.
    private fun NavHostController.navigateToChat(jid: String, isMuc: Boolean) {
        // Uri.encode escapes reserved characters in the JID, including "/", so a JID with a
        // resource stays one path segment. For example, "x/y" with isMuc true becomes "muc/x%2Fy".
        navigate((if (isMuc) "muc" else "chat") + "/" + Uri.encode(jid))
    }

    // The "jid" route argument is URI-encoded; an absent argument becomes an empty JID.
    private val NavBackStackEntry.jid: String get() = Uri.decode(arguments?.getString("jid").orEmpty())

    /**
     * Each read builds a new lambda, so callers wrap it in remember(controller) to keep one
     * instance across recompositions. The trailing Unit discards popBackStack's Boolean so the
     * lambda fits () -> Unit.
     */
    private val NavHostController.chatBackHandler get() = { popBackStack(); Unit }

    /**
     * Declares a String-typed route argument with no default, so the argument must be present in
     * the path.
     */
    private fun NavArgumentBuilder.chatArgument() { type = NavType.StringType }

    // region Room polls

    @Composable
    private fun AnimatedContentScope.roomPollScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        // Inside a NavHost destination, viewModel() uses the back stack entry's store, so this
        // view model is cleared when the entry is popped. The key combines the screen prefix with
        // the decoded room JID, and true marks the chat as a group chat.
        val jid = backStackEntry.jid
        val viewModel: ChatViewModel = viewModel(
            key = "room_polls_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        // Remembered per controller, so RoomPollScreen gets a stable callback and does not
        // recompose just because a new lambda was created.
        val onBack = remember(controller) { controller.chatBackHandler }
        RoomPollScreen(
            viewModel = viewModel,
            onBack = onBack,
        )
    }

    /**
     * Same String-typed argument setup as chatArgument, used by the room-polls route.
     */
    private fun NavArgumentBuilder._poll() { type = NavType.StringType }

    // endregion Room polls

    // region Poll results

    @Composable
    private fun AnimatedContentScope.roomPollResultsScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        // Same construction as roomPollScreen, but with its own key prefix, so poll results and
        // the poll screen never share a view model instance.
        val jid = backStackEntry.jid
        val viewModel: ChatViewModel = viewModel(
            key = "room_poll_results_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        val onBack = remember(controller) { controller.chatBackHandler }
        RoomPollResultsScreen(
            viewModel = viewModel,
            onBack    = onBack,
        )
    }

    /**
     * String-typed argument for the poll-results route.
     */
    private fun NavArgumentBuilder._pollResults() { type = NavType.StringType }

    // endregion Poll results

    // region Entertainment hub

    @Composable
    private fun AnimatedContentScope.entertainmentScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        // The entertainment hub view model is keyed by room, so two rooms' hubs stay separate.
        val jid = backStackEntry.jid
        val viewModel: ChatViewModel = viewModel(
            key = "room_entertainment_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        val onBack    = remember(controller) { controller.chatBackHandler }
        // Passes any full route string straight to the controller, so the hub decides the target,
        // for example a game route built with an encoded JID.
        val onOpenRoom = remember(controller) { { route: String -> controller.navigate(route) } }
        // Turns a tab name into "store/<tab>", which matches the "store/{tab}" destination. For
        // example, "games" opens "store/games".
        val onOpenTab  = remember(controller) { { tab: String -> controller.navigate("store/$tab") } }
        RoomEntertainmentHubScreen(
            viewModel = viewModel,
            onBack    = onBack,
            onOpenRoute = onOpenRoom,
            onOpenStore  = onOpenTab,
        )
    }

    /**
     * String-typed argument for the entertainment route.
     */
    private fun NavArgumentBuilder._entertainment() { type = NavType.StringType }

    // endregion Entertainment hub

    // region Audio stage

    @Composable
    private fun AnimatedContentScope.audioStageScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        // Audio stage view model for this room, keyed separately from the room's chat.
        val jid = backStackEntry.jid
        val viewModel: ChatViewModel = viewModel(
            key = "room_audio_stage_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        val onBack = remember(controller) { controller.chatBackHandler }
        RoomAudioStageEntertainmentScreen(
            viewModel = viewModel,
            onBack = onBack,
        )
    }

    /**
     * String-typed argument for the audio-stage route.
     */
    private fun NavArgumentBuilder._audioStage() { type = NavType.StringType }

    // endregion Audio stage

    @Composable
    private fun AnimatedContentScope.gameScoreboardRoute(
        activity: MainActivity,
        controller: NavHostController,
        navBackStackEntry: NavBackStackEntry
    ) {
        // An absent "jid" argument becomes an empty string, which decodes to an empty JID.
        val jidEncoded = navBackStackEntry.arguments?.getString("jid").orEmpty()
        val jid = Uri.decode(jidEncoded)
        // The route declares scoreTab with a default of 0, and Bundle.getInt also returns 0 for a
        // missing key. The elvis operator therefore only matters when the entry has no arguments
        // at all.
        val initialScoreTab = navBackStackEntry.arguments?.getInt("scoreTab") ?: 0
        val viewModel: ChatViewModel = viewModel(
            key = "room_game_scores_$jid",
            factory = ChatViewModelFactory(
                activity.xmppManager,
                jid,
                true
            )
        )
        // The scoreboard opens on initialScoreTab; back simply pops this entry.
        RoomGameScoreboardScreen(
            viewModel = viewModel,
            initialScoreTab = initialScoreTab,
            onBack = {
                controller.popBackStack()
            }
        )
    }

    /**
     * Like gameScoreboardRoute, but the scores are for one activity within the room.
     */
    @Composable
    private fun AnimatedContentScope.activityScoreboardRoute(
        activity: MainActivity,
        controller: NavHostController,
        navBackStackEntry: NavBackStackEntry
    ) {
        val jidEncoded = navBackStackEntry.arguments?.getString("jid").orEmpty()
        val jid = Uri.decode(jidEncoded)
        // activityId comes from its own path segment and is decoded the same way as the JID.
        val activityIdEncoded = navBackStackEntry.arguments?.getString("activityId").orEmpty()
        val activityId = Uri.decode(activityIdEncoded)
        val initialScoreTab = navBackStackEntry.arguments?.getInt("scoreTab") ?: 0
        // The key includes both the activity and the room. For example, activity "quiz" in room
        // "r" gives "room_activity_scores_quiz_r", so different activities in one room keep
        // separate view models.
        val viewModel: ChatViewModel = viewModel(
            key = "room_activity_scores_${activityId}_${jid}",
            factory = ChatViewModelFactory(
                activity.xmppManager,
                jid,
                true
            )
        )
        // The decoded activity id is shown as the activity name.
        RoomActivityScoreboardScreen(
            viewModel = viewModel,
            activityName = activityId,
            initialScoreTab = initialScoreTab,
            onBack = {
                controller.popBackStack()
            }
        )
    }
/**
 * The default of 0 makes scoreTab optional in the query string; a route without it opens the first
 * tab.
 */
private fun NavArgumentBuilder.gameScoreTabArgument() {
    type = NavType.IntType
    defaultValue = 0
}

/**
 * String-typed JID argument shared by both scoreboard routes.
 */
private fun NavArgumentBuilder.gameJidArgument() {
    type = NavType.StringType
}

/**
 * String-typed argument for the activity segment of the activity-scores route.
 */
private fun NavArgumentBuilder.activityIdArgument() {
    type = NavType.StringType
}

/**
 * Same shape as gameScoreTabArgument: an Int with a default of 0.
 */
private fun NavArgumentBuilder.activityScoreTabArgument() {
    type = NavType.IntType
    defaultValue = 0
}

    /**
     * Registers three room game screens. Each builds its own ChatViewModel for the decoded room
     * JID, and each can jump to the room chat.
     */
    private fun NavGraphBuilder.roomGameContent(
        activity: MainActivity,
        navController: NavHostController
    ) {
        // Room game menu
        composable(
            route = "room-games/{jid}",
            arguments = listOf(
                androidx.navigation.navArgument("jid") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val jidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
            // The route argument is decoded once, and then re-encoded wherever it goes back into a
            // route.
            val roomJid = Uri.decode(jidEncoded)
            val viewModelKey = "room_games_${roomJid}"
            val chatViewModelFactory = ChatViewModelFactory(
                xmppManager = activity.xmppManager,
                jid = roomJid,
                isGroupChat = true
            )
            // Keyed per room within this destination's view model store.
            val gameVm: ChatViewModel = viewModel(key = viewModelKey, factory = chatViewModelFactory)

            RoomGameScreen(
                viewModel = gameVm,
                onBack = { navController.popBackStack() },
                onGameStarted = {
                    navController.navigate("muc/${Uri.encode(roomJid)}") {
                        // Unlike the other game screens, this one also pops the back stack toward
                        // the room chat entry, with inclusive false. That keeps the chat and
                        // avoids leaving the game menu beneath it.
                        popUpTo("muc/${Uri.encode(roomJid)}") { inclusive = false }
                        // Together with popUpTo, this avoids stacking a second chat for the same
                        // room.
                        launchSingleTop = true
                    }
                }
            )
        }

        composable(
            route = "room-trivia-rush/{jid}",
            arguments = listOf(navArgument("jid") { type = NavType.StringType })
        ) { backStackEntry ->
            val jidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
            val roomJid = Uri.decode(jidEncoded)
            val viewModelKey = "room_trivia_rush_${roomJid}"

            val factory = ChatViewModelFactory(
                xmppManager = activity.xmppManager,
                jid = roomJid,
                isGroupChat = true
            )
            // The key prefix keeps trivia state separate from the other game screens of the same
            // room.
            val triviaVm: ChatViewModel = viewModel(key = viewModelKey, factory = factory)

            RoomTriviaRushScreen(
                viewModel = triviaVm,
                onBack = { navController.popBackStack() },
                onGameStarted = {
                    navController.navigate("muc/${Uri.encode(roomJid)}") {
                        // The trivia screen is the top entry when this runs, so launchSingleTop
                        // does not match it, and a new chat entry is pushed above the game.
                        launchSingleTop = true
                    }
                },
                onOpenStore = {
                    navController.navigate("store/games")
                }
            )
        }

        composable(
            route = "room-draw-guess/{jid}",
            arguments = listOf(navArgument("jid") { type = NavType.StringType })
        ) { backStackEntry ->
            val jidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
            val roomJid = Uri.decode(jidEncoded)
            val viewModelKey = "room_draw_guess_${roomJid}"

            val factory = ChatViewModelFactory(
                xmppManager = activity.xmppManager,
                jid = roomJid,
                isGroupChat = true
            )
            // The draw-and-guess view model is keyed by room.
            val drawVm: ChatViewModel = viewModel(key = viewModelKey, factory = factory)

            RoomDrawGuessScreen(
                viewModel = drawVm,
                onBack = { navController.popBackStack() },
                onGameStarted = {
                    navController.navigate("muc/${Uri.encode(roomJid)}") {
                        // Same behaviour as trivia: the chat entry is pushed above the game
                        // screen.
                        launchSingleTop = true
                    }
                },
                onOpenStore = {
                    navController.navigate("store/games")
                }
            )
        }
    }

    /**
     * Registers three more game routes with the same pattern: decode the JID, build a room-keyed
     * ChatViewModel from the activity's xmppManager, and wire back, chat and store callbacks.
     */
    private fun NavGraphBuilder.roomRoundGameContent(navController: NavHostController) {
                composable(
                    route = "room-spin-bottle/{jid}",
                    arguments = listOf(navArgument("jid") { type = NavType.StringType })
                ) { backStackEntry ->
                    val roomJidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
                    val roomJid = Uri.decode(roomJidEncoded)
                    // Keyed per room so each game keeps its own view model
                    val gameKey = "room_spin_bottle_$roomJid"
                    // Group chat flag set, so the view model treats the JID as a room.
                    val chatViewModel: ChatViewModel = viewModel(
                        key = gameKey,
                        factory = ChatViewModelFactory(xmppManager, roomJid, isGroupChat = true)
                    )
                    RoomSpinBottleScreen(
                        viewModel = chatViewModel,
                        onBack = { navController.popBackStack() },
                        onOpenChat = {
                            navController.navigate("muc/${Uri.encode(roomJid)}") {
                                launchSingleTop = true
                            }
                        },
                        onOpenGames = { navController.navigate("store/games") }
                    )
                }

                composable(
                    route = "room-ludo-wheel/{jid}",
                    arguments = listOf(navArgument("jid") { type = NavType.StringType })
                ) { backStackEntry ->
                    val roomJidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
                    val roomJid = Uri.decode(roomJidEncoded)
                    val gameKey = "room_ludo_wheel_$roomJid"
                    // Keyed per room for the ludo wheel.
                    val chatViewModel: ChatViewModel = viewModel(
                        key = gameKey,
                        factory = ChatViewModelFactory(xmppManager, roomJid, isGroupChat = true)
                    )
                    RoomLudoWheelScreen(
                        viewModel = chatViewModel,
                        onBack = { navController.popBackStack() },
                        onGameStarted = {
                            navController.navigate("muc/${Uri.encode(roomJid)}") {
                                launchSingleTop = true
                            }
                        },
                        onOpenStore = { navController.navigate("store/games") }
                    )
                }

                composable(
                    route = "room-vault-hunt/{jid}",
                    arguments = listOf(navArgument("jid") { type = NavType.StringType })
                ) { backStackEntry ->
                    val roomJidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
                    val roomJid = Uri.decode(roomJidEncoded)
                    val gameKey = "room_vault_hunt_$roomJid"
                    // Keyed per room for the vault hunt.
                    val chatViewModel: ChatViewModel = viewModel(
                        key = gameKey,
                        factory = ChatViewModelFactory(xmppManager, roomJid, isGroupChat = true)
                    )
                    RoomVaultHuntScreen(
                        viewModel = chatViewModel,
                        onBack = { navController.popBackStack() },
                        onGameStarted = {
                            navController.navigate("muc/${Uri.encode(roomJid)}") {
                                launchSingleTop = true
                            }
                        },
                        onOpenStore = { navController.navigate("store/games") }
                    )
                }
    }

    /**
     * Slot game screen for one room, with the same back, chat and store callbacks as the other
     * game routes.
     */
    @Composable
    private fun AnimatedContentScope.room777Route(
        activity: MainActivity,
        controller: NavHostController,
        navBackStackEntry: NavBackStackEntry
    ) {
        val jidEncoded = navBackStackEntry.arguments?.getString("jid").orEmpty()
        val jid = Uri.decode(jidEncoded)
        // Keyed per room with the "room_slot_777_" prefix.
        val xmessageVm: ChatViewModel = viewModel(
            key = "room_slot_777_$jid",
            factory = ChatViewModelFactory(
                activity.xmppManager,
                jid,
                true
            )
        )
        RoomSlot777Screen(
            viewModel = xmessageVm,
            onBack = {
                controller.popBackStack()
            },
            onGameStarted = {
                controller.navigate("muc/${Uri.encode(jid)}") {
                    launchSingleTop = true
                }
            },
            onOpenStore = {
                controller.navigate("store/games")
            }
        )
    }

/**
 * String-typed JID argument for the slot route.
 */
private fun NavArgumentBuilder.slot777JidArgument() {
    type = NavType.StringType
}

/**
 * Declares a String-typed argument.
 */
private fun NavArgumentBuilder.aboutJidArgument() {
    type = NavType.StringType
}

    /**
     * The app's routes. Each route's screen and arguments are declared by its own route member;
     * this only registers them with the graph.
     */
    private fun NavGraphBuilder.navGraphContent(
        activity: MainActivity,
        navController: NavHostController,
        rosterViewModel: RosterViewModel,
        scope: CoroutineScope,
        context: Context,
        coordinator: VoiceCallCoordinator,
        onPermission: ManagedActivityResultLauncher<String, Boolean>,
        bottomBarHidden: MutableState<Boolean>,
        hideBottomBarState: MutableState<Boolean>,
        anonymousChatViewModel: AnonymousChatViewModel,
        storeViewModel: StoreViewModel
    ) {
        // "login" is the NavHost's start destination, so the app opens here.
        composable("login") { loginRoute(activity, navController, it) }
        composable("register") { registerRoute(activity, navController, it) }
        // tabArgumentBuilder makes "tab" an Int with a default of 2, so a bare "roster" route
        // opens tab 2.
        composable("roster?tab={tab}", arguments = listOf(navArgument("tab") { tabArgumentBuilder(this) })) {
            // The pending outgoing-call JID is remembered inside this destination, so it starts
            // empty each time the roster entry is composed anew.
            rosterRoute(rosterViewModel, activity, navController, scope, context, coordinator, onPermission, remember { mutableStateOf("") }, it)
        }
        // Both anonymous screens receive the one activity-scoped view model, so session state
        // carries over when moving between them.
        composable("anonymous-chat") { AnonymousChatRoute(anonymousChatViewModel, navController, this, it) }
        composable("anonymous-session") { AnonymousSession(anonymousChatViewModel, navController, this, it) }
        composable("mail") { MailRoute(navController, this, it) }
        // Both query arguments default to an empty string, so "mix-channels" alone is valid.
        // mixRouteFromDeepLink builds the filled-in form.
        composable(
            "mix-channels?channelId={channelId}&postId={postId}",
            arguments = listOf(navArgument("channelId") { channelIdArgument(this) }, navArgument("postId") { postIdArgument(this) })
        ) {
            // Receives the bottom-bar hide flag that AppContent owns, so channel depth can hide
            // the bar.
            MixChannelsRoute(hideBottomBarState, this, it)
        }
        // The msgId query argument is optional and defaults to -1, which ChatRoute reads as "no
        // message".
        composable(
            "chat/{jid}?msgId={msgId}",
            arguments = listOf(navArgument("jid") { stringArgument() }, navArgument("msgId") { optionalLongArgument() })
        ) {
            ChatRoute(activity, coordinator, navController, it)
        }
        composable(
            "muc/{jid}?msgId={msgId}",
            arguments = listOf(navArgument("jid") { stringArgument() }, navArgument("msgId") { optionalLongArgument() })
        ) {
            // Room chats use the same argument shape as direct chats, under the "muc" prefix.
            RoomChatRoute(navController, it)
        }
        composable("call-log") {
            // The call log gets its own remembered pending-call state, separate from the roster's.
            callLogRoute(rosterViewModel, navController, context, coordinator, onPermission, remember { mutableStateOf("") }, this, it)
        }
        composable("profile") { profileRoute(rosterViewModel, navController, this, it) }
        // Adds the profile, records, level, recharge, bag and store destinations.
        profileRoutes(navController, rosterViewModel, storeViewModel)
        composable("contact-details/{jid}") { ContactDetailsRoute(navController, it) }
        // roomJid defaults to an empty string, so participant details also open without a room.
        composable(
            "participant-details/{jid}?roomJid={roomJid}",
            arguments = listOf(navArgument("jid") { stringArgument() }, navArgument("roomJid") { stringArgument(); defaultValue = "" })
        ) {
            ParticipantDetailsRoute(navController, it)
        }
        // Adds the audit, room profile, occupants and room config destinations.
        adminAndRoomDestinations(navController)
        composable("room-polls/{jid}", arguments = listOf(navArgument("jid") { _poll() })) { roomPollScreen(navController, it) }
        composable("room-poll-results/{jid}", arguments = listOf(navArgument("jid") { _pollResults() })) { roomPollResultsScreen(navController, it) }
        composable("room-entertainment/{jid}", arguments = listOf(navArgument("jid") { _entertainment() })) { entertainmentScreen(navController, it) }
        composable("room-audio-stage/{jid}", arguments = listOf(navArgument("jid") { _audioStage() })) { audioStageScreen(navController, it) }
        // Both arguments use helpers declared with the scoreboard routes.
        composable("room-game-scores/{jid}?scoreTab={scoreTab}", arguments = listOf(navArgument("jid") { gameJidArgument() }, navArgument("scoreTab") { gameScoreTabArgument() })) {
            gameScoreboardRoute(activity, navController, it)
        }
        // The JID and the activity id are both path segments, so each must be URI-encoded by
        // whoever builds the route.
        composable(
            "room-activity-scores/{jid}/{activityId}?scoreTab={scoreTab}",
            arguments = listOf(navArgument("jid") { gameJidArgument() }, navArgument("activityId") { activityIdArgument() }, navArgument("scoreTab") { activityScoreTabArgument() })
        ) {
            activityScoreboardRoute(activity, navController, it)
        }
        roomGameContent(activity, navController)
        roomRoundGameContent(navController)
        composable("room-slot-777/{jid}", arguments = listOf(navArgument("jid") { slot777JidArgument() })) { room777Route(activity, navController, it) }
        composable("recharge-agency") { RechargeRoute(storeViewModel, navController) }
        // "tab" is not declared in an arguments list, so Navigation treats it as a String.
        // StoreRoute reads it with getString.
        composable("store/{tab}") { StoreRoute(storeViewModel, navController, it) }
        composable("settings") { settingsRoute(navController, this, it) }
        composable("about") { aboutRoute(navController, it) }
        composable("image_preview/{url}") { ImagePreviewRoute(navController, it) }
        // Admin commands for one target JID, decoded from the route argument.
        composable(
            route = ADMIN_COMMANDS_ROUTE,
            arguments = listOf(navArgument("jid") {
                type = NavType.StringType
            }),
        ) { backStackEntry ->
            val targetJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
            // Remembered so the screen gets a stable back callback.
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            AdminCommandsScreen(targetJid, xmppManager, onBack)
        }
        // The server admin screen takes no arguments; the roster's menu reaches it through
        // "server-admin".
        composable(CHAT_ROOM_SERVER_ADMIN_ROUTE) {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            ServerAdminScreen(xmppManager, onBack)
        }
    }

// Navigation destinations for the admin, room audit, room profile, room directory
// and room configuration screens.
private fun NavGraphBuilder.adminAndRoomDestinations(
    navController: NavHostController,
) {
    // The audit view model is keyed per room and built with its own factory, not
    // ChatViewModelFactory.
    composable(
        route = ROOMS_AUDIT_ROUTE,
        arguments = listOf(navArgument("jid") {
            type = NavType.StringType
        }),
    ) { backStackEntry ->
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        val viewModel: RoomAuditViewModel = viewModel(
            key = "room_audit_$roomJid",
            factory = RoomAuditViewModelFactory(xmppManager, roomJid),
        )
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        RoomAuditScreen(
            viewModel = viewModel,
            onBack = onBack,
        )
    }
    // The title is an optional query argument with an empty default, so a room profile opened
    // without a title still matches.
    composable(
        route = ROOM_PROFILE_ROUTE,
        arguments = listOf(
            navArgument("jid") {
                type = NavType.StringType
            },
            navArgument("title") {
                type = NavType.StringType
                defaultValue = ""
            },
        ),
    ) { backStackEntry ->
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        // An absent title becomes an empty string after decoding.
        val title = Uri.decode(backStackEntry.arguments?.getString("title") ?: "")
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        RoomProfileScreen(xmppManager, roomJid, title, onBack)
    }
    // The occupants screen reuses a ChatViewModel for the room, under the "room_occupants_" key.
    composable(
        route = ROOMS_DIRECTORY_BASE_ROUTE,
        arguments = listOf(navArgument("jid") {
            type = NavType.StringType
        }),
    ) { backStackEntry ->
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        val viewModel: ChatViewModel = viewModel(
            key = "room_occupants_$roomJid",
            factory = ChatViewModelFactory(xmppManager, roomJid, true),
        )
        RoomDirectoryScreen(viewModel, onBack)
    }
    composable(
        route = ROOMS_CONFIG_ROUTE,
        arguments = listOf(navArgument("jid") {
            type = NavType.StringType
        }),
    ) { backStackEntry ->
        val onBack: () -> Unit = remember(navController) { { roomConfigPopBack(navController) } }
        // When the config screen picks another JID, the Boolean chooses between a room chat and a
        // direct chat.
        val onJidChanged: (String, Boolean) -> Unit = remember(navController) { { targetJid: String, isPublishedRoom: Boolean -> roomConfigJidChanged(navController, targetJid, isPublishedRoom) } }
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        val viewModel: ChatViewModel = viewModel(
            key = "room_config_$roomJid",
            factory = ChatViewModelFactory(xmppManager, roomJid, true),
        )
        RoomConfigScreen(viewModel, onBack, onJidChanged)
    }
}


    /*
     * Main screen: connection banner, navigation host with bottom bar,
     * voice call overlay, server announcements, captcha dialog and error snackbar.
     */
    @Composable
    private fun AppContent(
        navController: NavHostController,
        appSettings: AppSettings,
        connectionStatus: XmppManager.ConnectionState,
        voiceCallUi: VoiceCallUi,
        activity: MainActivity,
        contacts: List<Contact>,
        rosterViewModel: RosterViewModel,
        scope: kotlinx.coroutines.CoroutineScope,
        context: android.content.Context,
        coordinator: VoiceCallCoordinator,
        onPermission: ManagedActivityResultLauncher<String, Boolean>,
        anonymousChatViewModel: org.zentadex.talk24.ui.anonymous.AnonymousChatViewModel,
        storeViewModel: StoreViewModel,
        audioStageState: AudioStageRtcState,
        voiceCallMinimized: MutableState<Boolean>,
        bottomBarHidden: MutableState<Boolean>,
        serverAnnouncements: List<ServerAnnouncement>,
        serverErrorMessage: String?
    ) {
        // safeDrawingPadding keeps the banner, content and snackbar out of the system bars that
        // enableEdgeToEdge let the app draw under.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The banner sits above the navigation area, so it pushes all screens down instead of
            // overlapping them.
            ConnectionStatusBanner(connectionState = connectionStatus)
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            // Owned here and handed to the mix-channels route, which sets it from channel depth.
            // The LaunchedEffect below clears it on each route change.
            val hideBottomBarState = remember { mutableStateOf(false) }
            var hideBottomBar by hideBottomBarState
            val currentRoute = navBackStackEntry?.destination?.route
            // The current entry's decoded "jid" argument, or null when the route has none.
            val contactJid = navBackStackEntry?.arguments?.getString("jid")?.let { Uri.decode(it) }

            val lastUsername = appSettings.lastUsername
            // Recomputed only when the call UI or the last username changes. The manager's owner
            // JID identifies the local side, and the stored last username stands in when that JID
            // is blank.
            val voicePeerJid = remember(voiceCallUi, lastUsername) {
                val ownerJid = xmppManager.ownerJid
                voiceCallPeerJid(voiceCallUi, if (ownerJid.isBlank()) appSettings.lastUsername else ownerJid)
            }
            // Match the call peer against contacts by bare JID or by local part, ignoring case
            val resolvedContact = remember(contacts, voicePeerJid) {
                val peerBareJid = voicePeerJid.substringBefore("/")
                val peerLocal = callParticipantLocal(peerBareJid)
                contacts.firstOrNull { contact ->
                    val bareJid = contact.jid.toString().substringBefore("/")
                    val local = callParticipantLocal(bareJid)
                    bareJid.equals(peerBareJid, ignoreCase = true) || local.equals(peerLocal, ignoreCase = true)
                }
            }
            val displayTitle = remember(voiceCallUi, resolvedContact, voicePeerJid) {
                // Fallback order: the contact's name, then the peer's local part, then the raw
                // peer JID. A blank value or the literal "0" counts as missing at each step.
                resolvedContact?.name?.takeIf { it.isNotBlank() && it != "0" }
                    ?: callParticipantLocal(voicePeerJid).takeIf { it.isNotBlank() && it != "0" }
                    ?: voicePeerJid
            }
            // The resolved contact's avatar is preferred; otherwise the manager is asked for the
            // peer's avatar.
            val avatarBytes = remember(resolvedContact, voicePeerJid) {
                resolvedContact?.avatar ?: xmppManager.getAvatar(voicePeerJid)
            }
            var showCallButtons by remember { mutableStateOf(false) }
            // Hides the call buttons again whenever the call id or its status changes, so a new or
            // changed call starts collapsed.
            LaunchedEffect(voiceCallUi.callId, voiceCallUi.status) {
                showCallButtons = false
            }
            // The bar shows only on routes that BottomDestination allows, and only while no screen
            // has asked to hide it.
            val showBottomBar = BottomDestination.shouldShowBottomBar(currentRoute) && !hideBottomBar

            // Resetting on every route change stops one screen's hide request from leaking into
            // the next screen.
            LaunchedEffect(currentRoute) {
                hideBottomBar = false
            }

            // weight(1f) gives the navigation area all height left after the banner and any
            // snackbar.
            Box(modifier = Modifier.weight(1f)) {
                NavHost(
                    navController = navController,
                    startDestination = "login",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = if (showBottomBar) 80.dp else 0.dp)
                ) {
                    navGraphContent(
                        activity = activity,
                        navController = navController,
                        rosterViewModel = rosterViewModel,
                        scope = scope,
                        context = context,
                        coordinator = coordinator,
                        onPermission = onPermission,
                        bottomBarHidden = bottomBarHidden,
                        hideBottomBarState = hideBottomBarState,
                        anonymousChatViewModel = anonymousChatViewModel,
                        storeViewModel = storeViewModel
                    )
                }

                // Drawn after the NavHost inside the Box, so it layers above screen content.
                if (showBottomBar) {
                    MainBottomNavigation(
                        navController = navController,
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }

                // Placed after the NavHost and bottom bar, so the overlay draws over both.
                VoiceCallOverlay(
                    call = voiceCallUi,
                    rtcState = audioStageState,
                    peerName = displayTitle,
                    avatarBytes = avatarBytes,
                    minimized = voiceCallMinimized.value,
                    onAccept = { startVoiceCall(context, coordinator, onPermission) },
                    onDecline = { declineCall(coordinator) },
                    onEnd = { hangUp(coordinator, mutableStateOf(voiceCallUi)) },
                    onToggleMute = { toggleMute(coordinator, mutableStateOf(audioStageState)) },
                    onToggleSpeaker = { toggleSpeaker(coordinator, mutableStateOf(audioStageState)) },
                    onToggleMinimized = { toggleFlag(voiceCallMinimized) },
                    onOpenPeerChat = { navigateToChat(voicePeerJid, navController) },
                    modifier = Modifier.align(Alignment.TopStart)
                )

                // The announcement overlay is only composed while the list is non-empty.
                if (serverAnnouncements.isNotEmpty()) {
                    AnnouncementOverlay(
                        announcements = serverAnnouncements,
                        onAcknowledge = { dismissAnnouncement(activity, it) },
                        onOpenChat = { contactJid, announcement -> openRoom(activity, navController, contactJid, announcement) }
                    )
                }

                // Collected inside the Box, so a new challenge recomposes only this part.
                val captchaChallenge = xmppManager.captchaChallenge.collectAsStateWithLifecycle().value
                if (captchaChallenge != null) {
                    // Keyed on the Base64 text, so decoding runs once per challenge. BitmapFactory
                    // returns null for bytes it cannot decode, and no dialog appears in that case.
                    val captchaImage = remember(captchaChallenge.imageBase64) {
                        val decoded = Base64.decode(captchaChallenge.imageBase64, Base64.DEFAULT)
                        android.graphics.BitmapFactory.decodeByteArray(decoded, 0, decoded.size)?.asImageBitmap()
                    }
                    if (captchaImage != null) {
                        // Dismissing cancels the challenge on the manager, and confirming sends
                        // the typed answer with the challenge's ids.
                        CaptchaDialog(imageBitmap = captchaImage, onDismiss = { cancelCaptcha(activity) }, onConfirm = { answer -> submitCaptcha(captchaChallenge, activity, answer) })
                    }
                }
            }

            // The snackbar sits below the navigation Box in the Column and shows while the manager
            // reports an error message. Its action clears that error.
            serverErrorMessage?.let { error ->
                Snackbar(
                    modifier = Modifier.padding(16.dp),
                    action = { GlobalErrorDismissButton(activity) },
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                ) { Text(text = error) }
            }
        }
    }

    // Route argument declared as a plain string.
    private fun NavArgumentBuilder.stringArgument() {
        type = NavType.StringType
    }

    // Optional long route argument; -1 means "not given".
    private fun NavArgumentBuilder.optionalLongArgument() {
        type = NavType.LongType
        defaultValue = -1L
    }

    @Composable
    private fun AnimatedContentScope.ChatRoute(
        activity: MainActivity,
        coordinator: VoiceCallCoordinator,
        controller: NavHostController,
        backStackEntry: NavBackStackEntry,
    ) {
        val encodedJid = backStackEntry.arguments?.getString("jid").orEmpty()
        val jid = Uri.decode(encodedJid)
        // -1 is the argument's default and means no target message, so it becomes null before
        // reaching the chat screen.
        val initialMsgId = backStackEntry.arguments?.getLong("msgId")?.takeIf { it != -1L }
        val xmppManager = activity.xmppManager
        // A direct chat, so the group flag is false. Only this factory receives the voice call
        // coordinator.
        val factory = ChatViewModelFactory(xmppManager, jid, false, coordinator)
        // Keyed by the bare decoded JID, without a prefix.
        val chatModel: ChatViewModel = viewModel(key = jid, factory = factory)

        val popBack: () -> Unit = remember(controller) {
            { controller.popBackStack() }
        }
        // The callback chooses "muc" or "chat" from the flag and encodes the target JID into the
        // path.
        val openChat = remember(controller) {
            { targetJid: String, isMuc: Boolean ->
                val prefix = if (isMuc) "muc" else "chat"
                controller.navigate("$prefix/${Uri.encode(targetJid)}")
            }
        }
        val openContact = remember(controller) {
            { targetJid: String ->
                controller.navigate("contact-details/${Uri.encode(targetJid)}")
            }
        }
        // The room JID travels as an encoded query argument and is decoded again by
        // ParticipantDetailsRoute.
        val openParticipant = remember(controller) {
            { targetJid: String, roomJid: String ->
                controller.navigate("participant-details/${Uri.encode(targetJid)}?roomJid=${Uri.encode(roomJid)}")
            }
        }
        val openAdmin = remember(controller) {
            { targetJid: String ->
                controller.navigate("admin-commands/${Uri.encode(targetJid)}")
            }
        }
        val openRoster = remember(controller) {
            {
                // Opens roster tab 2 as the only entry: popUpTo(0) with inclusive true clears the
                // whole back stack first, so back from there leaves the graph.
                controller.navigate("roster?tab=2") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        Talk24ChatRouteScreen(
            chatModel,
            controller,
            popBack,
            openChat,
            openContact,
            openParticipant,
            openAdmin,
            openRoster,
            initialMsgId,
        )
    }

    /** Room chat screen with its [ChatViewModel], keyed per room, and its navigation callbacks. */
    @Composable
    private fun AnimatedContentScope.RoomChatRoute(
        navController: androidx.navigation.NavHostController,
        backStackEntry: androidx.navigation.NavBackStackEntry,
    ) {
        // A missing "jid" argument decodes to an empty string.
        val jid      = Uri.decode(backStackEntry.arguments?.getString("jid")      ?: "")
        // Bundle.getLong returns the declared default of -1 when msgId is absent from the route.
        val msgId    = backStackEntry.arguments?.getLong("msgId") ?: -1L

        // The "muc_" prefix keeps a room's view model key distinct from the bare-JID key that
        // ChatRoute uses.
        val vm: ChatViewModel = viewModel(
            key     = "muc_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, isGroupChat = true),
        )
        // -1 means no message to highlight
        val highlight = if (msgId != -1L) msgId else null
        Talk24ChatRouteScreen(
            viewModel      = vm,
            navController  = navController,
            onBack         = { navController.popBackStack() },
            onChatClick    = { targetJid, isRoom ->
                val prefix = if (isRoom) "muc" else "chat"
                navController.navigate("$prefix/${Uri.encode(targetJid)}")
            },
            onContactDetails = { targetJid ->
                navController.navigate("contact-details/${Uri.encode(targetJid)}")
            },
            onParticipantDetails = { targetJid, roomJid ->
                navController.navigate("participant-details/${Uri.encode(targetJid)}?roomJid=${Uri.encode(roomJid)}")
            },
            onOpenAdminCommands = { roomJid ->
                navController.navigate("admin-commands/${Uri.encode(roomJid)}")
            },
            onOpenChatsClick = {
                navController.navigate("roster?tab=2") {
                    // Same as ChatRoute: the roster replaces the entire back stack.
                    popUpTo(0) { inclusive = true }
                }
            },
            chatId         = highlight,
        )
    }

    @Composable
    private fun AnimatedContentScope.loginRoute(activity: MainActivity, controller: NavHostController, backStackEntry: NavBackStackEntry) {
        // The login and register routes each build their own LoginViewModel in their own back
        // stack entry, so they do not share state.
        val vm: LoginViewModel = viewModel(factory = LoginViewModelFactory(activity.xmppManager, activity.settingsRepository))
        LoginScreen(
            vm,
            { controller.navigate("register") }
        )
    }

    @Composable
    private fun AnimatedContentScope.registerRoute(activity: MainActivity, controller: NavHostController, backStackEntry: NavBackStackEntry) {
        // Register returns to login by popping itself rather than navigating forward.
        val vm: LoginViewModel = viewModel(factory = LoginViewModelFactory(activity.xmppManager, activity.settingsRepository))
        RegisterScreen(
            vm,
            { controller.popBackStack() }
        )
    }

    /**
     * Tab is an Int with a default of 2, matching the fallback that rosterRoute uses.
     */
    private fun tabArgumentBuilder(builder: NavArgumentBuilder) {
        builder.type = NavType.IntType
        builder.defaultValue = 2
    }

    @Composable
    private fun AnimatedContentScope.rosterRoute(
        viewModel: RosterViewModel,
        activity: MainActivity,
        controller: NavHostController,
        coroutineScope: CoroutineScope,
        context: Context,
        voiceCallCoordinator: VoiceCallCoordinator,
        callPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        pendingOutgoingCallJid: MutableState<String>,
        backStackEntry: NavBackStackEntry,
    ) {
        // The fallback of 2 applies only when the entry has no arguments; otherwise the declared
        // default already supplies 2.
        val selectedTab = backStackEntry.arguments?.getInt("tab") ?: 2
        RosterScreen(
            viewModel,
            selectedTab,
            false,
            { activity.xmppManager.logout() },
            { controller.navigate("settings") },
            { controller.navigate("profile") },
            { jid: String, isGroup: Boolean, msgId: Long? ->
                val route = if (isGroup) "muc" else "chat"
                val encodedJid = Uri.encode(jid)
                val navTarget =
                    if (msgId != null) "$route/$encodedJid?msgId=$msgId" else "$route/$encodedJid"
                controller.navigate(navTarget)
            },
            { jid: String -> controller.navigate("contact-details/${Uri.encode(jid)}") },
            { jid: String, title: String? ->
                val encodedJid = Uri.encode(jid)
                // A null title is sent as an empty string, which matches the room profile route's
                // empty default.
                val encodedTitle = Uri.encode(title ?: "")
                controller.navigate("room-profile/$encodedJid?title=$encodedTitle")
            },
            { lang: String -> rosterAction1(coroutineScope, activity, lang) },
            { rosterAction2(controller) },
            { rosterAction3(controller) },
            { rosterAction4(activity, coroutineScope, controller) },
            { rosterAction5(controller) },
            { rosterAction6(controller) },
            { peerJid: String ->
                rosterAction7(context, voiceCallCoordinator, callPermissionLauncher, pendingOutgoingCallJid, peerJid)
            }
        )
    }

    // The roster's menu and call actions, in RosterScreen's order: language, bag, server admin,
    // switch account, mail, call log, voice call.
    private fun rosterAction1(scope: CoroutineScope, activity: MainActivity, lang: String) = activity.onLanguageSelected(scope, lang)
    private fun rosterAction2(navController: NavHostController) = openBag(navController)
    private fun rosterAction3(navController: NavHostController) = openServerAdmin(navController)
    private fun rosterAction4(activity: MainActivity, scope: CoroutineScope, navController: NavHostController) = activity.onLogout(scope, navController)
    private fun rosterAction5(navController: NavHostController) = openMail(navController)
    private fun rosterAction6(navController: NavHostController) = openCallLog(navController)
    private fun rosterAction7(context: Context, voiceCallCoordinator: VoiceCallCoordinator, microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingVoiceCallJidState: MutableState<String>, targetJid: String) =
        onVoiceCall(context, voiceCallCoordinator, microphonePermissionLauncher, pendingVoiceCallJidState, targetJid)

    /** The signed-in account as the settings store keeps it: logging out forgets its credentials and auto-login. */
    private val accountRepository = object {
        // Blanks the stored credentials and turns off auto-login, so the next start stays on the
        // login screen. Both are suspending settings writes.
        suspend fun logout() {
            settingsRepository.updateLoginCredentials("", "")
            settingsRepository.setAutoLogin(false)
        }
    }

    private fun onLanguageSelected(scope: CoroutineScope, lang: String) {
        // The write runs in the caller's scope, here the composition's coroutine scope, so it is
        // cancelled if that composition leaves.
        scope.launch {
            settingsRepository.setLanguage(lang)
        }
    }

    private fun openBag(navController: NavHostController) {
        navController.navigate("bag")
    }

    private fun openServerAdmin(navController: NavHostController) {
        navController.navigate("server-admin")
    }

    // Drops the XMPP connection first, then finishes the logout in the background.
    private fun onLogout(scope: CoroutineScope, navController: NavHostController) {
        // The disconnect runs at once on the calling thread, before the coroutine starts. The
        // credential clearing and navigation wait for the launched block.
        xmppManager.disconnect()
        scope.launch {
            accountRepository.logout()
            // Navigation happens only after the settings are written. popUpTo(0) with inclusive
            // true leaves login as the only entry, so back cannot return to signed-in screens.
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }

    private fun openMail(navController: NavHostController) {
        navController.navigate("mail")
    }

    private fun openCallLog(navController: NavHostController) {
        navController.navigate("call-log")
    }

    // Starts the call right away when the microphone is allowed; otherwise remembers the
    // target and asks for the permission.
    private fun onVoiceCall(context: Context, voiceCallCoordinator: VoiceCallCoordinator, microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingVoiceCallJidState: MutableState<String>, targetJid: String) {
        // With the microphone already granted, the call starts at once. Otherwise the target JID
        // is stored in the given state and the permission is requested; the call is not started in
        // this branch.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            voiceCallCoordinator.start(targetJid)
        } else {
            pendingVoiceCallJidState.value = targetJid
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    @Composable
    private fun callLogRoute(rosterViewModel: RosterViewModel, navController: NavHostController, context: Context, voiceCallCoordinator: VoiceCallCoordinator, microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingVoiceCallJidState: MutableState<String>, animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // The call log reuses the roster view model and applies the same permission-or-start rule
        // as onVoiceCall inline.
        CallLogScreen(
            viewModel = rosterViewModel,
            onBack = { navController.popBackStack() },
            onOpenChat = { jid -> navController.navigate("chat/${Uri.encode(jid)}") },
            onStartVoiceCall = { jid ->
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    voiceCallCoordinator.start(jid)
                } else {
                    pendingVoiceCallJidState.value = jid
                    microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        )
    }

    // ── Rutas ─────────────────────────────────────────────────────────────────

    /** Registra las pantallas de perfil, nivel, recargas, registros, bolsa y tienda. */
    private fun NavGraphBuilder.profileRoutes(
        navController: NavHostController,
        rosterViewModel: RosterViewModel,
        storeViewModel: StoreViewModel
    ) {
        // Destinations here are registered under constants from Routes; their callbacks navigate
        // by literal route strings.
        composable(Routes.MY_PROFILE) { backStackEntry ->
            MyProfileScreen(
                rosterViewModel = rosterViewModel,
                storeViewModel = storeViewModel,
                onOpenProfileEdit = { navController.navigate("profile") },
                onOpenBag = { navController.navigate("bag") },
                onOpenStore = { navController.navigate("store") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenAbout = { navController.navigate("about") },
                onOpenRechargeAgency = { navController.navigate("recharge-agency") },
                onOpenImportantRecords = { navController.navigate("important-records") },
                onOpenPrestigeLevel    = { navController.navigate("prestige-level") }
            )
        }

        composable(Routes.IMPORTANT_RECORDS) { backStackEntry ->
            ImportantRecordsScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }

        composable(Routes.PRESTIGE_LEVEL) { backStackEntry ->
            PrestigeLevelScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }

        composable(Routes.CRYPTO_RECHARGE) { backStackEntry ->
            CryptoRechargeScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }

        // The bag and the store share the activity-scoped StoreViewModel, so purchases and
        // inventory are read from one instance.
        composable(Routes.BAG) { backStackEntry ->
            BagScreen(
                viewModel = storeViewModel,
                onBack         = { navController.popBackStack() },
                onOpenStore    = { navController.navigate("store") },
                onOpenCryptoRecharge = { navController.navigate("crypto-recharge") }
            )
        }
        composable(Routes.STORE) { backStackEntry ->
            StoreScreen(
                viewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }
    }

    @Composable
    private fun AnimatedContentScope.StoreRoute(
        model: StoreViewModel,
        controller: NavHostController,
        backStackEntry: NavBackStackEntry,
    ) {
        val popBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
        // A missing tab becomes an empty string, which is passed to StoreScreen as the initial
        // tab.
        val tabArg = backStackEntry.arguments?.getString("tab").orEmpty()
        StoreScreen(model, popBack, tabArg)
    }

    @Composable
    private fun AnimatedContentScope.RechargeRoute(
        model: StoreViewModel,
        controller: NavHostController,
    ) {
        // Remembered per controller so the recharge screen gets a stable back callback.
        val popBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
        RechargeAgencyScreen(model, popBack)
    }


    @Composable
    private fun profileRoute(rosterViewModel: RosterViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // Uses the activity-scoped roster view model, the same one the roster screen shows.
        ProfileScreen(
            rosterViewModel = rosterViewModel,
            onBack = { navController.popBackStack() },
            onOpenMail = { navController.navigate("mail") }
        )
    }


    @Composable
    private fun AnimatedContentScope.ContactDetailsRoute(
        navController: androidx.navigation.NavHostController,
        backStackEntry: androidx.navigation.NavBackStackEntry,
    ) {
        // The JID is decoded from the path and handed to the details screen together with the
        // manager.
        val jid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        org.zentadex.talk24.ui.roster.ContactDetailsScreen(
            jid            = jid,
            xmppManager    = xmppManager,
            onBack         = { navController.popBackStack() },
        )
    }

    @Composable
    private fun AnimatedContentScope.ParticipantDetailsRoute(
        navController: androidx.navigation.NavHostController,
        backStackEntry: androidx.navigation.NavBackStackEntry,
    ) {
        val jid     = Uri.decode(backStackEntry.arguments?.getString("jid")     ?: "")
        // roomJid defaults to an empty string in the route, so it decodes to empty when no room
        // was given.
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("roomJid") ?: "")
        ParticipantDetailsScreen(
            jid            = jid,
            roomJid        = roomJid,
            xmppManager    = xmppManager,
            onBack         = { navController.popBackStack() },
            onChatClick    = { targetJid, isRoom ->
                val prefix = if (isRoom) "muc" else "chat"
                navController.navigate("$prefix/${android.net.Uri.encode(targetJid)}")
            },
        )
    }

    @Composable
    private fun AnonymousSession(model: AnonymousChatViewModel, navController: NavHostController, scope: AnimatedContentScope, db: NavBackStackEntry) {
        // The session screen and the matching screen use the same activity-scoped view model.
        AnonymousSessionScreen(
            viewModel = model,
            onBackToMatching = {
                // Minimize the session, then return to the chat screen
                model.minimizeSession()
                navController.popBackStack("anonymous-chat", inclusive = false)
            }
        )
    }

    @Composable
    private fun AnonymousChatRoute(model: AnonymousChatViewModel, navController: NavHostController, scope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        org.zentadex.talk24.ui.anonymous.AnonymousChatScreen(
            viewModel = model,
            onBack = {
                navController.popBackStack()
            },
            onOpenStore = {
                navController.navigate("store/anonymous")
            },
            onOpenProfile = {
                navController.navigate("my-profile")
            },
            onOpenSession = {
                // Only navigate if we aren't already on the session screen to prevent double-pushing
                val currentDestination = navController.currentDestination?.route
                if (currentDestination != "anonymous-session") {
                    navController.navigate("anonymous-session")
                }
            }
        )
    }

    @Composable
    private fun settingsRoute(navController: NavHostController, animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // Built inside this destination, so the settings view model is cleared when the settings
        // entry is popped.
        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SettingsViewModelFactory(settingsRepository, xmppManager)
        )
        SettingsScreen(
            viewModel = settingsViewModel,
            onBack = { navController.popBackStack() },
            onAboutClick = { navController.navigate("about") },
            onAccountDeleted = { navController.navigate("login") { popUpTo(0) { inclusive = true } } }
        )
    }

    @Composable
    private fun AnimatedContentScope.aboutRoute(
        controller: NavHostController,
        navBackStackEntry: NavBackStackEntry
    ) {
        AboutScreen(
            onBack = {
                controller.popBackStack()
            }
        )
    }

    /**
     * String with an empty default, so the channel id is optional in the mix-channels route.
     */
    private fun channelIdArgument(p: NavArgumentBuilder) {
        p.type = NavType.StringType
        p.defaultValue = ""
    }

    /**
     * Same setup as channelIdArgument: a string type with an empty default.
     */
    private fun postIdArgument(p: NavArgumentBuilder) {
        p.type = NavType.StringType
        p.defaultValue = ""
    }

    @Composable
    private fun MixChannelsRoute(
        hideBottomBarState: MutableState<Boolean>,
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val factory = MixChannelsViewModelFactory(xmppManager)
        val model: MixChannelsViewModel = viewModel(factory = factory)
        // An empty string means no initial channel, matching the route's declared default.
        val channelId = backStackEntry.arguments?.getString("channelId") ?: ""
        // The post id is passed to the screen as its initial text.
        val postId = backStackEntry.arguments?.getString("postId") ?: ""
        MixChannelsScreen(
            viewModel = model,
            initialChannelId = channelId,
            initialText = postId,
            onChannelDepthChanged = { setFlagState(hideBottomBarState, it) }
        )
    }

    private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    @Composable
    private fun MailRoute(navController: NavHostController, scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        val factory = MailViewModelFactory(settingsRepository, xmppManager)
        val model: MailViewModel = viewModel(factory = factory)
        MailScreen(
            viewModel = model,
            onBack = { navController.popBackStack() },
            onOpenStore = { navController.navigate("store") }
        )
    }

    /** The permission launcher's result, in the shape of [onRecordAudioPermissionResult]. */
    private fun permissionResultCallback(granted: Boolean) = onRecordAudioPermissionResult(granted)

    /**
     * setIntent makes getIntent return this newest intent. The emit then hands it to the collector
     * started in onCreateContent; if the one buffer slot is full, the intent is dropped.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        incomingIntents.tryEmit(intent)
    }

    /**
     * The companion helpers take the activity or controller as parameters, so they never capture
     * the activity themselves.
     */
    companion object {
        @Composable
        private fun ImagePreviewRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
            val encodedUrl = backStackEntry.arguments?.getString("url").orEmpty()
            // Decodes the URL from its path segment; the remembered back lambda returns Unit so it
            // fits the screen's callback type.
            ImagePreviewScreen(Uri.decode(encodedUrl), remember(controller) { { controller.popBackStack(); Unit } })
        }

        /**
         * Each of these readers returns the State's current value. Calling one during composition
         * subscribes that scope to later changes.
         */
        private fun connectionStateOf(state: State<XmppManager.ConnectionState>): XmppManager.ConnectionState = state.value

        private fun stringValueOf(state: State<String?>): String? = state.value

        private fun announcementsOf(state: State<List<ServerAnnouncement>>): List<ServerAnnouncement> = state.value

        private fun voiceCallUiOf(state: State<VoiceCallUi>): VoiceCallUi = state.value

        private fun audioStageOf(state: State<AudioStageRtcState>): AudioStageRtcState = state.value

        /**
         * Like the other readers, this returns whatever the State holds at call time.
         */
        private fun backStackEntryOf(state: State<NavBackStackEntry>): NavBackStackEntry = state.value

        private fun captchaChallengeOf(state: State<XmppManager.CaptchaChallenge>): XmppManager.CaptchaChallenge = state.value

        private fun contactsOf(state: State<List<Contact>>): List<Contact> = state.value

        /**
         * Removes one announcement through the manager, which feeds the announcements flow the
         * overlay reads.
         */
        private fun dismissAnnouncement(activity: MainActivity, announcement: ServerAnnouncement) {
            activity.xmppManager.dismissAnnouncement(announcement)
        }

        /**
         * The announcement is dismissed before the room chat is opened, so it does not reappear
         * over the room.
         */
        private fun openRoom(activity: MainActivity, controller: NavHostController, roomJid: String, announcement: ServerAnnouncement) {
            activity.xmppManager.dismissAnnouncement(announcement)
            controller.navigate("muc/" + Uri.encode(roomJid))
        }

        private fun cancelCaptcha(activity: MainActivity) {
            activity.xmppManager.cancelCaptcha()
        }

        /**
         * Reads the first value of the form's "sid" field. If the field or its values are missing,
         * an empty id is sent along with the sender, the challenge id and the user's answer.
         */
        private fun submitCaptcha(challenge: XmppManager.CaptchaChallenge, activity: MainActivity, responseText: String) {
            val id = challenge.form.getField("sid")?.values?.firstOrNull()?.toString().orEmpty()
            activity.xmppManager.submitCaptchaResponse(
                challenge.from,
                challenge.challengeId,
                id,
                responseText
            )
        }

        @Composable
        private fun GlobalErrorDismissButton(activity: MainActivity) {
            // Remembered per activity, so the button keeps one click handler across
            // recompositions.
            TextButton(onClick = remember(activity) { { activity.xmppManager.clearGlobalError() } }) { Text("App") }
        }

        @Composable
        private fun ErrorText(state: State<String?>) {
            // Callers must show this only while the state holds a non-null string, because !!
            // throws otherwise.
            Text(
                text = stringValueOf(state)!!,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        /**
         * Writing null hides the release dialog; a notice shows it.
         */
        private fun setReleaseNotice(
            state: MutableState<AndroidReleaseNotice?>,
            notice: AndroidReleaseNotice?
        ) {
            state.value = notice
        }

        private fun setString(state: MutableState<String>, value: String) {
            state.value = value
        }

        private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Flips the Boolean. For the minimized flag, true becomes false and the overlay expands.
         */
        private fun toggleFlag(state: MutableState<Boolean>) {
            setFlag(state, !isFlagSet(state))
        }

        /**
         * Opens the chat with the scanned value; blank values are ignored.
         */
        private fun navigateToChat(scannedValue: String, controller: NavHostController) {
            // A blank value causes no navigation. launchSingleTop stops a second copy of the same
            // chat from being pushed when it is already on top.
            if (scannedValue.isNotBlank()) {
                controller.navigate("chat/" + Uri.encode(scannedValue)) { launchSingleTop = true }
            }
        }

        private fun dismissReleaseNotice(
            releaseNotice: AndroidReleaseNotice,
            state: MutableState<AndroidReleaseNotice?>
        ) {
            // A forced notice cannot be dismissed; the state keeps it and the dialog stays.
            if (!releaseNotice.force) {
                setReleaseNotice(state, null)
            }
        }

        private fun openReleaseUrl(
            activity: MainActivity,
            releaseNotice: AndroidReleaseNotice,
            state: MutableState<AndroidReleaseNotice?>
        ) {
            // runCatching keeps a failure to start the viewer, such as having no app for the URL,
            // from crashing the click handler.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(releaseNotice.url)))
            }
            // A forced notice stays visible even after the link opens, so the user keeps seeing it
            // on return.
            if (!releaseNotice.force) {
                setReleaseNotice(state, null)
            }
        }

        /**
         * Chooses between the coordinator's clear and end by the call's terminal flag at click
         * time.
         */
        private fun hangUp(
            coordinator: org.zentadex.talk24.ui.call.VoiceCallCoordinator,
            state: androidx.compose.runtime.State<org.zentadex.talk24.ui.call.VoiceCallUi>
        ) {
            // A call that has already terminated is cleared instead of ended.
            if (voiceCallUiOf(state).terminal) coordinator.clear() else coordinator.end()
        }

        private fun toggleMute(
            coordinator: org.zentadex.talk24.ui.call.VoiceCallCoordinator,
            stage: androidx.compose.runtime.State<org.zentadex.talk24.ui.audio.AudioStageRtcState>
        ) {
            // Sends the opposite of the muted flag from the snapshot; if the snapshot is stale,
            // the toggle is computed from that older value.
            coordinator.setMuted(!audioStageOf(stage).muted)
        }

        private fun toggleSpeaker(
            coordinator: org.zentadex.talk24.ui.call.VoiceCallCoordinator,
            stage: androidx.compose.runtime.State<org.zentadex.talk24.ui.audio.AudioStageRtcState>
        ) {
            // Works the same way as toggleMute, but for the speakerphone flag.
            coordinator.setSpeakerphoneEnabled(!audioStageOf(stage).speakerphoneEnabled)
        }

        private fun declineCall(coordinator: VoiceCallCoordinator) {
            // Declining goes straight to the coordinator and needs no permission check.
            coordinator.decline()
        }

        /**
         * Here an incoming call is accepted only when the microphone permission is already
         * granted. Otherwise the tap only requests the permission, and the request itself does not
         * accept the call.
         */
        private fun startVoiceCall(
            context: Context,
            coordinator: VoiceCallCoordinator,
            launcher: ManagedActivityResultLauncher<String, Boolean>
        ) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) {
                coordinator.accept()
            } else {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        /**
         * This is the shared sink for both permission launchers' results.
         */
        fun onRecordAudioPermissionResult(granted: Boolean) {
            // The permission result is not acted on here.
        }
    }
}

/** Maps a `https://<host>/.../channel/<id>[/post/<id>]` link to the mix-channels route, or null. */
fun mixRouteFromDeepLink(uri: Uri?): String? {
    // A null URI yields null instead of a route.
    if (uri == null) return null
    // Only https links on the one expected host are accepted; any other scheme or host returns
    // null.
    if (uri.scheme != "https" || uri.host != "deeplink-host.example") return null
    val segments = uri.pathSegments
    // Finds the first "channel" segment; the id is the segment right after it. For example,
    // segments ["a","channel","abc","post","7"] give channelId "abc" and postId "7".
    val channelIndex = segments.indexOf("channel")
    // A "channel" segment at the end of the path, with no id after it, makes the link unusable.
    if (channelIndex < 0 || channelIndex + 1 >= segments.size) return null
    val channelId = segments[channelIndex + 1].trim()
    // Searches for the first "post" segment anywhere in the path, not only after the channel. A
    // missing post id becomes an empty string.
    val postIndex = segments.indexOf("post")
    val postId = if (postIndex >= 0 && postIndex + 1 < segments.size) {
        segments[postIndex + 1].trim()
    } else {
        ""
    }
    // An id made only of whitespace is empty after trimming and is rejected here.
    if (channelId.isBlank()) return null
    // Both ids are URI-encoded into the query, so for the example above the result is
    // "mix-channels?channelId=abc&postId=7".
    return "mix-channels?channelId=${Uri.encode(channelId)}&postId=${Uri.encode(postId)}"
}

@Composable
private fun ReleaseUpdateDialog(
    notice: AndroidReleaseNotice,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // For a forced notice, taps outside the dialog and the back key do nothing, and the dismiss
    // button is left out. The confirm button is the only way to act.
    AlertDialog(
        onDismissRequest = { if (!notice.force) onDismiss() },
        confirmButton = {
            Button(onClick = onConfirm) {
                Text(stringResource(R.string.release_update_confirm))
            }
        },
        dismissButton = if (notice.force) {
            null
        } else {
            {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.release_update_dismiss))
                }
            }
        },
        title = {
            Text(notice.title.ifBlank { stringResource(R.string.release_update_title) })
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Shows the version name, or the numeric version code when the name is blank.
                Text(
                    stringResource(
                        R.string.release_update_version,
                        notice.versionName.ifBlank { notice.versionCode.toString() },
                    ),
                )
                // A blank body, like a blank title, falls back to a string resource.
                Text(notice.body.ifBlank { stringResource(R.string.release_update_body) })
                // The extra required-update line appears only for forced notices, in the theme's
                // error colour.
                if (notice.force) {
                    Text(
                        stringResource(R.string.release_update_required),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}

/**
 * Route patterns registered in adminAndRoomDestinations. Each JID must be URI-encoded when the
 * route is filled in.
 */
private const val ROOMS_AUDIT_ROUTE = "room-audit/{jid}"
/**
 * The title is an optional query argument; rosterRoute fills it with an encoded title or an empty
 * string.
 */
private const val ROOM_PROFILE_ROUTE = "room-profile/{jid}?title={title}"
private const val ROOMS_CONFIG_ROUTE = "room-config/{jid}"
private const val ROOMS_DIRECTORY_BASE_ROUTE = "room-occupants/{jid}"

/** Back from the room config screen. */
private fun roomConfigPopBack(navController: NavHostController) {
    // Pops only the config screen.
    navController.popBackStack()
}

/** Opens a chat picked on the room config screen: a room ("muc/...") or a direct chat. */
private fun roomConfigJidChanged(navController: NavHostController, targetJid: String, isPublishedRoom: Boolean) {
    // The Boolean picks the room prefix or the direct-chat prefix. For example, "x/y" with false
    // becomes "chat/x%2Fy".
    val prefix = if (isPublishedRoom) "muc" else "chat"
    navController.navigate("$prefix/${Uri.encode(targetJid)}")
}
/** Routes of the admin screens (MainActivity.10). */
private const val ADMIN_COMMANDS_ROUTE = "admin-commands/{jid}"
/**
 * Plain route with no arguments; openServerAdmin navigates to the same string.
 */
private const val CHAT_ROOM_SERVER_ADMIN_ROUTE = "server-admin"
