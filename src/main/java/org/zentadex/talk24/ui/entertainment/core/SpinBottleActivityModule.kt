/*
 * Registers the spin-bottle activity as fixed values for the upcoming base, which shows it as a
 * locked card offering only the store. The two positional true values set the first two parameters
 * of EntertainmentActivityCapabilities. Its icon matches the vault hunt module's, so the accent
 * colour is what sets the two apart.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Token
import androidx.compose.ui.graphics.Color

import org.zentadex.talk24.R

internal object SpinBottleActivityModule : UpcomingEntertainmentActivityModule(
    kind = EntertainmentActivityKind.SpinBottle,
    backendId = "spin_bottle",
    titleRes = R.string.entertainment_spin_bottle_title,
    descriptionRes = R.string.entertainment_spin_bottle_desc,
    adminBodyRes = R.string.admin_entertainment_spin_bottle_scope,
    icon = Icons.Default.Token,
    accent = Color(0xFFEC4899),
    storeTab = "games",
    storeProductType = "room_spin_bottle",
    surfaces = setOf(
        EntertainmentActivitySurface.Manage,
        EntertainmentActivitySurface.Floating,
        EntertainmentActivitySurface.Scoreboard,
        EntertainmentActivitySurface.Announcement,
    ),
    capabilities = EntertainmentActivityCapabilities(true, true),
)
