package org.zentadex.talk24

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.data.XmppManager

/**
 * Collector for incoming intent routes.
 */
class IntentRouteCollector<T>(
    private val activity: MainActivity,
    private val navController: NavHostController
) : FlowCollector<Intent> {
    override suspend fun emit(intent: Intent) {
        // An explicit route extra takes precedence over the deep link.
        val route = intent.getStringExtra("EXTRA_ROUTE")
            ?: mixRouteFromDeepLink(intent.data)
        val isAuthenticated = activity.xmppManager.connectionState.value is XmppManager.ConnectionState.Authenticated
        // Without a route or before authentication, the intent is stored on the activity instead
        // of navigating.
        if (route.isNullOrBlank() || !isAuthenticated) {
            activity.intent = intent
            // Signed in, a stored chat (a tapped notification's EXTRA_JID) opens now, as it does at login.
            if (isAuthenticated && intent.hasExtra("EXTRA_JID")) {
                activity.navigationEffect(navController, mutableStateOf(activity.xmppManager.connectionState.value), mutableStateOf(true))
            }
            return
        }
        // Consume the route on the activity's intent (onNewIntent made it this one), as
        // navigationEffect does, so the next sign-in does not replay it.
        activity.intent.removeExtra("EXTRA_ROUTE")
        activity.intent.data = null
        // Clears everything above the roster, keeps the roster, and avoids a duplicate top entry.
        navController.navigate(route) {
            popUpTo("roster?tab={tab}") { inclusive = false }
            launchSingleTop = true
        }
    }
}
