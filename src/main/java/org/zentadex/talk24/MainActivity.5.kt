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
    private fun profileRoute(rosterViewModel: RosterViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        ProfileScreen(
            viewModel = rosterViewModel,
            onBack = { navController.popBackStack() },
            onMail = { navController.navigate("mail") }
        )
    }
}
