package org.zentadex.talk24

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.MutableSharedFlow
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.data.release.AndroidReleaseNotice
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.ServerAnnouncement
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.call.VoiceCallUi
import org.zentadex.talk24.ui.media.ImagePreviewScreen

class MainActivity : ComponentActivity() {

    /**
     * One slot of buffer lets tryEmit in onNewIntent succeed while a collector is still handling
     * the previous intent; with no collector, or with the slot still full, the intent is not
     * delivered through this flow.
     */
    private val incomingIntents = MutableSharedFlow<Intent>(extraBufferCapacity = 1)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of intent see the newest one, not the
        // launch intent.
        setIntent(intent)
        // tryEmit never suspends, so it can run from this non-suspending callback.
        incomingIntents.tryEmit(intent)
    }

    companion object {
        private fun connectionStateOf(state: State<XmppManager.ConnectionState>): XmppManager.ConnectionState = state.value

        private fun stringValueOf(state: State<String?>): String? = state.value

        private fun announcementsOf(state: State<List<ServerAnnouncement>>): List<ServerAnnouncement> = state.value

        private fun voiceCallUiOf(state: State<VoiceCallUi>): VoiceCallUi = state.value

        private fun audioStageOf(state: State<AudioStageRtcState>): AudioStageRtcState = state.value

        private fun backStackEntryOf(state: State<NavBackStackEntry>): NavBackStackEntry = state.value

        private fun captchaChallengeOf(state: State<XmppManager.CaptchaChallenge>): XmppManager.CaptchaChallenge = state.value

        private fun contactsOf(state: State<List<Contact>>): List<Contact> = state.value

        private fun dismissAnnouncement(activity: MainActivity, announcement: ServerAnnouncement) {
            activity.xmppManager.dismissAnnouncement(announcement)
        }

        private fun openRoom(activity: MainActivity, controller: NavHostController, roomJid: String, announcement: ServerAnnouncement) {
            activity.xmppManager.dismissAnnouncement(announcement)
            // The JID is encoded so characters such as '/' stay inside one route argument.
            controller.navigate("muc/" + Uri.encode(roomJid))
        }

        @Composable
        private fun ImagePreviewRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
            // A missing url argument becomes an empty string before decoding.
            val encodedUrl = backStackEntry.arguments?.getString("url").orEmpty()
            // The lambda is remembered per controller so recomposition keeps the same callback;
            // Unit discards popBackStack's Boolean.
            ImagePreviewScreen(Uri.decode(encodedUrl), remember(controller) { { controller.popBackStack(); Unit } })
        }

        private fun cancelCaptcha(activity: MainActivity) {
            activity.xmppManager.cancelCaptcha()
        }

        private fun submitCaptcha(challenge: XmppManager.CaptchaChallenge, activity: MainActivity, responseText: String) {
            // The session id comes from the form's "sid" field; an absent field or value sends an
            // empty string.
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
            TextButton(onClick = remember(activity) { { activity.xmppManager.clearGlobalError() } }) { Text("App") }
        }

        @Composable
        private fun ErrorText(state: State<String?>) {
            Text(
                text = stringValueOf(state)!!,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        private fun setReleaseNotice(
            state: MutableState<AndroidReleaseNotice?>,
            notice: AndroidReleaseNotice?
        ) {
            state.value = notice
        }

        private fun setString(state: MutableState<String>, value: String) {
            state.value = value
        }

        private fun toggleFlag(state: MutableState<Boolean>) {
            setFlag(state, !isFlagSet(state))
        }

        /**
         * Opens the chat with the scanned value; blank values are ignored.
         */
        private fun navigateToChat(scannedValue: String, controller: NavHostController) {
            if (scannedValue.isNotBlank()) {
                // launchSingleTop keeps a repeated scan of the chat already on top from stacking a
                // second copy.
                controller.navigate("chat/" + Uri.encode(scannedValue)) { launchSingleTop = true }
            }
        }

        private fun dismissReleaseNotice(
            releaseNotice: AndroidReleaseNotice,
            state: MutableState<AndroidReleaseNotice?>
        ) {
            // A forced notice stays on screen; only optional notices can be dismissed.
            if (!releaseNotice.force) {
                setReleaseNotice(state, null)
            }
        }

        private fun openReleaseUrl(
            activity: MainActivity,
            releaseNotice: AndroidReleaseNotice,
            state: MutableState<AndroidReleaseNotice?>
        ) {
            // A failure to open the URL, such as no app handling it, is swallowed so the notice
            // logic below still runs.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(releaseNotice.url)))
            }
            // As with dismissal, a forced notice remains after the link is opened.
            if (!releaseNotice.force) {
                setReleaseNotice(state, null)
            }
        }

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
            // The new value is the inverse of the stage's current mute state.
            coordinator.setMuted(!audioStageOf(stage).muted)
        }

        private fun toggleSpeaker(
            coordinator: org.zentadex.talk24.ui.call.VoiceCallCoordinator,
            stage: androidx.compose.runtime.State<org.zentadex.talk24.ui.audio.AudioStageRtcState>
        ) {
            coordinator.setSpeakerphoneEnabled(!audioStageOf(stage).speakerphoneEnabled)
        }

        private fun declineCall(coordinator: VoiceCallCoordinator) {
            coordinator.decline()
        }

        private fun startVoiceCall(
            context: Context,
            coordinator: VoiceCallCoordinator,
            launcher: ManagedActivityResultLauncher<String, Boolean>
        ) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            // The call is accepted only once RECORD_AUDIO is granted; otherwise the permission is
            // requested and accept is not called here.
            if (hasPermission) {
                coordinator.accept()
            } else {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        fun onRecordAudioPermissionResult(granted: Boolean) {
            // The permission result is not acted on here.
        }
    }
}
