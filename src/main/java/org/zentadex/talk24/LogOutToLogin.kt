/*
 * Clears saved credentials, turns off auto-login, then opens the login screen.
 */
package org.zentadex.talk24

import androidx.navigation.NavHostController

private suspend fun logOutToLogin(
    activity: MainActivity,
    navController: NavHostController
) {
    activity.settingsRepository.updateLoginCredentials("", "")
    activity.settingsRepository.setAutoLogin(false)
    navController.navigate("login") {
        // Popping up to id 0 inclusively empties the back stack.
        popUpTo(0) { inclusive = true }
    }
}
