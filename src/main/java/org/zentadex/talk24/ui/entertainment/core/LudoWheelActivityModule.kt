/*
 * Registers the Ludo wheel as an upcoming entertainment activity by passing fixed metadata to its
 * base class: backend id, string resources, icon, accent color, store tab and product type.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R

/**
 * Lists manage, floating, scoreboard and announcement surfaces, and sets only hasSettings in its
 * capabilities, leaving the rest at their defaults.
 */
internal object LudoWheelActivityModule : UpcomingEntertainmentActivityModule(
    kind = EntertainmentActivityKind.LudoWheel,
    backendId = "ludo_wheel",
    titleRes = R.string.entertainment_ludo_wheel_title,
    descriptionRes = R.string.entertainment_ludo_wheel_desc,
    adminBodyRes = R.string.admin_entertainment_ludo_wheel_scope,
    icon = Icons.Default.RocketLaunch,
    accent = Color(0xFF22C55E),
    storeTab = "games",
    storeProductType = "room_ludo_wheel",
    surfaces = setOf(
        EntertainmentActivitySurface.Manage,
        EntertainmentActivitySurface.Floating,
        EntertainmentActivitySurface.Scoreboard,
        EntertainmentActivitySurface.Announcement,
    ),
    capabilities = EntertainmentActivityCapabilities(
        hasSettings = true,
    ),
)
