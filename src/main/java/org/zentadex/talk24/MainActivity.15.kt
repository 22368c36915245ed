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

    companion object {
        @Composable
        private fun ImagePreviewRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
            // A missing url argument becomes an empty string before decoding.
            val encodedUrl = backStackEntry.arguments?.getString("url").orEmpty()
            // The lambda is remembered per controller so recomposition keeps the same callback;
            // Unit discards popBackStack's Boolean.
            ImagePreviewScreen(Uri.decode(encodedUrl), remember(controller) { { controller.popBackStack(); Unit } })
        }
    }
}
