package org.zentadex.talk24

import androidx.activity.ComponentActivity
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import org.zentadex.talk24.ui.level.PrestigeLevelScreen
import org.zentadex.talk24.ui.profile.ImportantRecordsScreen
import org.zentadex.talk24.ui.profile.MyProfileScreen
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.store.BagScreen
import org.zentadex.talk24.ui.store.CryptoRechargeScreen
import org.zentadex.talk24.ui.store.StoreScreen
import org.zentadex.talk24.ui.store.StoreViewModel

class MainActivity : ComponentActivity() {

    private fun NavGraphBuilder.profileRoutes(
        navController: NavHostController,
        rosterViewModel: RosterViewModel,
        storeViewModel: StoreViewModel
    ) {
        // Every screen gets the same storeViewModel passed into this function. Its state is shared
        // across these screens and is not scoped to any one back-stack entry.
        composable(Routes.PRESTIGE_LEVEL) { backStackEntry ->
            PrestigeLevelScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }

        // Leaving pops only this entry, so the user returns to whichever screen opened it.
        composable(Routes.CRYPTO_RECHARGE) { backStackEntry ->
            CryptoRechargeScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }

        // "crypto-recharge" and "store" must match Routes.CRYPTO_RECHARGE and Routes.STORE for
        // these buttons to reach the screens registered here.
        composable(Routes.BAG) { backStackEntry ->
            BagScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() },
                onGoToStore    = { navController.navigate("store") },
                onGoToRecharge = { navController.navigate("crypto-recharge") }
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
