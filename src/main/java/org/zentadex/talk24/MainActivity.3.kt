package org.zentadex.talk24

import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.ServerAnnouncement
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.call.VoiceCallOverlay
import org.zentadex.talk24.ui.call.VoiceCallUi
import org.zentadex.talk24.ui.call.callParticipantLocal
import org.zentadex.talk24.ui.call.voiceCallPeerJid
import org.zentadex.talk24.ui.components.AnnouncementOverlay
import org.zentadex.talk24.ui.components.BottomDestination
import org.zentadex.talk24.ui.components.CaptchaDialog
import org.zentadex.talk24.ui.components.MainBottomNavigation
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.ConnectionStatusBanner
import org.zentadex.talk24.ui.store.StoreViewModel

class MainActivity : ComponentActivity() {

    /*
     * Main screen: connection banner, navigation host with bottom bar,
     * voice call overlay, server announcements, captcha dialog and error snackbar.
     */
    @Composable
    private fun AppContent(
        navController: NavHostController,
        appSettings: AppSettings,
        connectionStatus: Boolean,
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
        bottomBarHidden: MutableState<Boolean>,
        serverAnnouncements: List<ServerAnnouncement>,
        serverErrorMessage: String?
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ConnectionStatusBanner(connectionStatus = connectionStatus)
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            // This hide flag is passed to the nav graph so destinations can hide the bar. It is
            // kept apart from bottomBarHidden.
            val hideBottomBarState = remember { mutableStateOf(false) }
            var hideBottomBar by hideBottomBarState
            val currentRoute = navBackStackEntry?.destination?.route
            val contactJid = navBackStackEntry?.arguments?.getString("jid")?.let { Uri.decode(it) }

            val lastUsername = appSettings.lastUsername
            // The result is recomputed only when voiceCallUi or lastUsername changes. A later
            // change to ownerJid alone does not refresh it.
            val voicePeerJid = remember(voiceCallUi, lastUsername) {
                val ownerJid = xmppManager.ownerJid
                // Before the owner JID is known (it is blank), the last used username stands in as
                // the local identity. This lets the peer still be worked out.
                voiceCallPeerJid(voiceCallUi, if (ownerJid.isBlank()) appSettings.lastUsername else ownerJid)
            }
            // Match the call peer against contacts by bare JID or by local part, ignoring case
            val resolvedContact = remember(contacts, voicePeerJid) {
                // The resource after "/" is dropped, so "bob@host/phone" is compared as
                // "bob@host".
                val peerBareJid = voicePeerJid.substringBefore("/")
                val peerLocal = callParticipantLocal(peerBareJid)
                contacts.firstOrNull { contact ->
                    val bareJid = contact.jid.toString().substringBefore("/")
                    val local = callParticipantLocal(bareJid)
                    // Either the bare JID or the local part may match, both ignoring case. The
                    // first such contact in list order wins.
                    bareJid.equals(peerBareJid, ignoreCase = true) || local.equals(peerLocal, ignoreCase = true)
                }
            }
            val displayTitle = remember(voiceCallUi, resolvedContact, voicePeerJid) {
                // Names that are blank or exactly "0" are skipped. The title falls back from the
                // contact name, to the local part of the peer, to the full peer JID. For example,
                // with no contact and peer "0@host", the title is "0@host".
                resolvedContact?.name?.takeIf { it.isNotBlank() && it != "0" }
                    ?: callParticipantLocal(voicePeerJid).takeIf { it.isNotBlank() && it != "0" }
                    ?: voicePeerJid
            }
            val avatarBytes = remember(resolvedContact, voicePeerJid) {
                // An avatar on the matched contact is preferred. The manager is asked only when
                // there is none.
                resolvedContact?.avatar ?: xmppManager.getAvatar(voicePeerJid)
            }
            var showCallButtons by remember { mutableStateOf(false) }
            // The overlay buttons collapse again whenever the call or its status changes.
            LaunchedEffect(voiceCallUi.callId, voiceCallUi.status) {
                showCallButtons = false
            }
            // The bar needs both a route that allows it and no hide request from the current
            // screen.
            val showBottomBar = BottomDestination.shouldShowBottomBar(currentRoute) && !hideBottomBar

            // Any request to hide the bar lasts only for the current route. Navigating clears it.
            LaunchedEffect(currentRoute) {
                hideBottomBar = false
            }

            // weight(1f) gives this Box all the height left after the banner and any error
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

                if (showBottomBar) {
                    MainBottomNavigation(
                        navController = navController,
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }

                // The overlay is placed after the NavHost and the bar, so it draws above both.
                VoiceCallOverlay(
                    ui = voiceCallUi,
                    audioStageState = audioStageState,
                    partnerDisplayName = displayTitle,
                    partnerAvatarBytes = avatarBytes,
                    showButtons = showCallButtons,
                    onReopenCall = { openVoiceCall(context, coordinator, onPermission) },
                    onDisconnect = { endVoiceCall(coordinator) },
                    onCallDetails = { openCallDetails(coordinator, voiceCallUi) },
                    onToggleVisibility = { toggleVoiceOverlayExpanded(coordinator, audioStageState) },
                    onForceClose = { forceResetVoiceState(coordinator, audioStageState) },
                    onToggleButtons = { showCallButtons = !showCallButtons },
                    onDismiss = { dismissVoiceCallState(voicePeerJid, navController) },
                    modifier = Modifier.align(Alignment.TopStart)
                )

                if (serverAnnouncements.isNotEmpty()) {
                    AnnouncementOverlay(
                        announcements = serverAnnouncements,
                        onAcknowledge = { acknowledgeAnnouncement(activity, it) },
                        onOpenChat = { contactJid, announcement -> openAnnouncementChat(activity, navController, contactJid, announcement) }
                    )
                }

                val captchaChallenge = xmppManager.captchaChallenge.collectAsStateWithLifecycle().value
                if (captchaChallenge != null) {
                    // Decoding runs again only when the image string changes. Base64.decode throws
                    // IllegalArgumentException on malformed input.
                    val captchaImage = remember(captchaChallenge.imageBase64) {
                        val decoded = Base64.decode(captchaChallenge.imageBase64, Base64.DEFAULT)
                        android.graphics.BitmapFactory.decodeByteArray(decoded, 0, decoded.size)?.asImageBitmap()
                    }
                    // BitmapFactory returns null for bytes it cannot decode. In that case no
                    // dialog is shown, even though a challenge is pending.
                    if (captchaImage != null) {
                        CaptchaDialog(imageBitmap = captchaImage, onDismiss = { dismissCaptcha(activity) }, onSolve = { answer -> submitCaptcha(captchaChallenge, activity, answer) })
                    }
                }
            }

            // The snackbar sits below the Box in the column, so it shrinks the content area
            // instead of covering it.
            serverErrorMessage?.let { error ->
                Snackbar(
                    modifier = Modifier.padding(16.dp),
                    action = { ErrorSnackbarAction(activity) },
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                ) { Text(text = error) }
            }
        }
    }
}
