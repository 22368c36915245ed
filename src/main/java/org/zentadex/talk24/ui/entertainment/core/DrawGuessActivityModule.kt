package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R

/**
 * Sold on the "games" store tab. The gate report keeps only the first module per backend id,
 * so a later module with this id would go unvalidated.
 */
internal object DrawGuessActivityModule : UpcomingEntertainmentActivityModule(
    kind = EntertainmentActivityKind.DrawGuess,
    backendId = "draw_guess",
    titleRes = R.string.entertainment_draw_guess_title,
    descriptionRes = R.string.entertainment_draw_guess_desc,
    adminBodyRes = R.string.admin_entertainment_draw_guess_scope,
    icon = Icons.Default.Palette,
    accent = Color(0xFF06B6D4),
    storeTab = "games",
    storeProductType = "room_draw_guess",
    surfaces = setOf(
        EntertainmentActivitySurface.Manage,
        EntertainmentActivitySurface.Floating,
        EntertainmentActivitySurface.Scoreboard,
        EntertainmentActivitySurface.Announcement
    ),
    capabilities = EntertainmentActivityCapabilities(true)
)
