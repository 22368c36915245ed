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
        composable(Routes.STORE) { backStackEntry ->
            StoreScreen(
                storeViewModel = storeViewModel,
                onBack         = { navController.popBackStack() }
            )
        }
    }

}
