/*
 * Passes each intent the activity emits to an IntentRouteCollector that navigates with this
 * controller.
 */
package org.zentadex.talk24

import android.content.Intent
import androidx.navigation.NavHostController

internal suspend fun collectIncomingIntents(
    activity: MainActivity,
    navController: NavHostController
) {
    activity.incomingIntents.collect(IntentRouteCollector<Intent>(activity, navController))
}
