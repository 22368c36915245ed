/*
 * Reacts to the current XMPP connection state by starting the background service and choosing
 * where to navigate. When authenticated, it starts the service once, tracked in the caller-owned
 * serviceStarted flag. It then opens an explicit route from the launch intent, else a chat or
 * group JID extra, else moves from login or register to the roster. When disconnected, it sends
 * the user to login unless auto-login has a saved username and password.
 */
package org.zentadex.talk24

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.first

import org.zentadex.talk24.service.XmppService

internal suspend fun MainActivity.navigationEffect(
    navController: androidx.navigation.NavHostController,
    connectionState: androidx.compose.runtime.State<org.zentadex.talk24.data.XmppManager.ConnectionState>,
    serviceStarted: MutableState<Boolean>
) {
    when (connectionState.value) {
        is org.zentadex.talk24.data.XmppManager.ConnectionState.Authenticated -> {
            // The flag is set only on success, so a failed start is retried the next time this
            // runs while authenticated.
            if (!serviceStarted.value) {
                runCatching {
                    XmppService.startService(applicationContext)
                }.onSuccess {
                    serviceStarted.value = true
                }.onFailure { e ->
                    Log.e("MainActivity", getString(R.string.failed_start_service), e)
                }
            }

            val jid = intent.getStringExtra("EXTRA_JID")
            val isGroup = intent.getBooleanExtra("EXTRA_IS_GROUP", false)
            // The EXTRA_ROUTE extra wins, and the deep link is read only when that extra is
            // absent.
            val routeOverride = intent.getStringExtra("EXTRA_ROUTE") ?: mixRouteFromDeepLink(intent.data)
            
            if (routeOverride != null) {
                // Consume the route so it is not replayed on the next state change
                intent.removeExtra("EXTRA_ROUTE")
                intent.data = null
                navController.navigate(routeOverride) {
                    // The roster entry stays on the back stack, and launchSingleTop stops the same
                    // destination being stacked twice.
                    popUpTo("roster?tab={tab}") { inclusive = false }
                    launchSingleTop = true
                }
            } else if (jid != null) {
                // Removing these extras stops the same chat from reopening on later state changes.
                intent.removeExtra("EXTRA_JID")
                intent.removeExtra("EXTRA_IS_GROUP")
                
                val destination = if (isGroup) "muc" else "chat"
                // Encoding keeps characters such as '/' in the JID from splitting the route.
                val encodedJid = android.net.Uri.encode(jid)
                
                navController.navigate("$destination/$encodedJid") {
                    popUpTo("roster?tab={tab}") { inclusive = false }
                    launchSingleTop = true
                }
            } else {
                if (navController.currentDestination?.route == "login" ||
                    navController.currentDestination?.route == "register"
                ) {
                    navController.navigate("roster?tab=2") {
                        // Clearing the whole back stack means Back cannot return to login or
                        // register.
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }

        is org.zentadex.talk24.data.XmppManager.ConnectionState.Disconnected -> {
            // first() suspends until the flow emits and takes only that one snapshot.
            val settings = settingsRepository.settingsFlow.first()
            if (!settings.autoLogin ||
                settings.lastUsername.isBlank() ||
                settings.lastPassword.isBlank()
            ) {
                if (navController.currentDestination?.route != "login") {
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }

        else -> {}
    }
}
