/*
 * Registers the slot 777 activity as a fixed set of values handed to the shared upcoming base.
 * That base packs them into its descriptor and builds a locked card whose only action opens the
 * store. Capabilities are passed with no arguments, so this module takes every default of
 * EntertainmentActivityCapabilities.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Toll
import androidx.compose.ui.graphics.Color

import org.zentadex.talk24.R

internal object Slot777ActivityModule : UpcomingEntertainmentActivityModule(
    kind = EntertainmentActivityKind.Slot777,
    backendId = "slot_777",
    titleRes = R.string.entertainment_slot_777_title,
    descriptionRes = R.string.entertainment_slot_777_desc,
    adminBodyRes = R.string.admin_entertainment_slot_777_scope,
    icon = Icons.Default.Toll,
    accent = Color(0xFFEAB308),
    storeTab = "games",
    storeProductType = "room_slot_777",
    surfaces = setOf(
        EntertainmentActivitySurface.Manage,
        EntertainmentActivitySurface.Floating,
        EntertainmentActivitySurface.Scoreboard,
        EntertainmentActivitySurface.Announcement,
    ),
    capabilities = EntertainmentActivityCapabilities(),
)
