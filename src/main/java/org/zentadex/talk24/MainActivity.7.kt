package org.zentadex.talk24

import androidx.activity.ComponentActivity
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import org.zentadex.talk24.ui.profile.ImportantRecordsScreen
import org.zentadex.talk24.ui.profile.MyProfileScreen
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.store.StoreScreen
import org.zentadex.talk24.ui.store.StoreViewModel

class MainActivity : ComponentActivity() {

    // ── Rutas ─────────────────────────────────────────────────────────────────

    /** Registra las pantallas de perfil, nivel, recargas, registros, bolsa y tienda. */
    private fun NavGraphBuilder.profileRoutes(
        navController: NavHostController,
        rosterViewModel: RosterViewModel,
        storeViewModel: StoreViewModel
    ) {
        // Routes are given here as literal strings, so each must equal a route registered on this
        // graph. Navigation throws IllegalArgumentException when no destination matches.
        composable(Routes.MY_PROFILE) { backStackEntry ->
            MyProfileScreen(
                viewModel = rosterViewModel,
                storeViewModel = storeViewModel,
                onProfile = { navController.navigate("profile") },
                onKeyBag = { navController.navigate("bag") },
                onBasicMembership = { navController.navigate("store") },
                onSettings = { navController.navigate("settings") },
                onAboutUs = { navController.navigate("about") },
                onRecharge = { navController.navigate("recharge-agency") },
                onImportantRecords = { navController.navigate("important-records") },
                onPrestigeLevel    = { navController.navigate("prestige-level") }
            )
        }

        composable(Routes.IMPORTANT_RECORDS) { backStackEntry ->
            ImportantRecordsScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }

        composable(Routes.STORE) { backStackEntry ->
            StoreScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }
    }

}
