package org.zentadex.talk24

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.zentadex.talk24.ui.store.StoreScreen
import org.zentadex.talk24.ui.store.StoreViewModel

class MainActivity : ComponentActivity() {

    @Composable
    private fun AnimatedContentScope.StoreRoute(
        model: StoreViewModel,
        controller: NavHostController,
        backStackEntry: NavBackStackEntry,
    ) {
        // Remembered per controller so recomposition passes the screen the same lambda.
        val popBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
        // A missing tab argument becomes an empty string.
        val tabArg = backStackEntry.arguments?.getString("tab").orEmpty()
        StoreScreen(model, popBack, tabArg)
    }

}
