/*
 * Describes one entertainment activity: display resources, icon, accent color, state, route, the
 * surfaces it appears on, optional backend data and its actions. The three flags in the body are
 * custom getters, so they are recomputed from state, route and surfaces on every read.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class EntertainmentActivitySpec(
    val kind: EntertainmentActivityKind,
    val titleRes: Int,
    val descriptionRes: Int,
    val icon: ImageVector,
    val accent: Color,
    val state: EntertainmentActivityState,
    val metric: String,
    val route: String?,
    val storeTab: String,
    val surfaces: Set<EntertainmentActivitySurface>,
    val capabilities: EntertainmentActivityCapabilities = EntertainmentActivityCapabilities(),
    val backendStatus: EntertainmentBackendActivityStatus? = null,
    val backendModule: EntertainmentBackendModule? = null,
    val primaryAction: EntertainmentActivityAction,
    val secondaryAction: EntertainmentActivityAction? = null,
) {
    /**
     * An activity is enabled only if it is not Locked and has a route, so a Live or Available
     * activity with a null route is still disabled.
     */
    val enabled: Boolean get() = state != EntertainmentActivityState.Locked && route != null
    val hasScoreboard: Boolean get() = surfaces.contains(EntertainmentActivitySurface.Scoreboard)
    val hasFloatingSurface: Boolean get() = surfaces.contains(EntertainmentActivitySurface.Floating)
}
