package org.zentadex.talk24

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.ui.call.CallLogScreen
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.roster.ProfileScreen
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.settings.SettingsScreen
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.SettingsViewModelFactory

class MainActivity : ComponentActivity() {

    private fun onLanguageSelected(scope: CoroutineScope, lang: String) {
        // The language is saved asynchronously, so this returns before the setting is stored.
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
        xmppManager.disconnect()
        scope.launch {
            accountRepository.logout()
            // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to
            // signed-in screens. It runs only after logout() has returned.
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
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            voiceCallCoordinator.start(targetJid)
        } else {
            // This is kept until the permission result arrives; a later request overwrites it.
            pendingVoiceCallJidState.value = targetJid
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    @Composable
    private fun callLogRoute(rosterViewModel: RosterViewModel, navController: NavHostController, context: Context, voiceCallCoordinator: VoiceCallCoordinator, microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingVoiceCallJidState: MutableState<String>, animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        CallLogScreen(
            viewModel = rosterViewModel,
            onBack = { navController.popBackStack() },
            onChat = { jid -> navController.navigate("chat/${Uri.encode(jid)}") },
            onVoiceCall = { jid ->
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    voiceCallCoordinator.start(jid)
                } else {
                    // The pending JID lets the permission result callback know whom to call once
                    // access is granted.
                    pendingVoiceCallJidState.value = jid
                    microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        )
    }

    @Composable
    private fun settingsRoute(navController: NavHostController, animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // The factory is used only when no SettingsViewModel exists yet for this back stack entry.
        // Recompositions reuse the same instance.
        val settingsViewModel: SettingsViewModel = viewModel(
            factory = SettingsViewModelFactory(settingsRepository, xmppManager)
        )
        SettingsScreen(
            viewModel = settingsViewModel,
            onBack = { navController.popBackStack() },
            onAbout = { navController.navigate("about") },
            onLogout = { navController.navigate("login") { popUpTo(0) { inclusive = true } } }
        )
    }

    @Composable
    private fun profileRoute(rosterViewModel: RosterViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        ProfileScreen(
            viewModel = rosterViewModel,
            onBack = { navController.popBackStack() },
            onMail = { navController.navigate("mail") }
        )
    }
}
