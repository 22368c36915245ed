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
}
