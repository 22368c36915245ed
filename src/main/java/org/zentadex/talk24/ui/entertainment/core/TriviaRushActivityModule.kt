/*
 * Registers the trivia rush activity as fixed values for the upcoming base, so every room shows it
 * locked, with the store as its only action. Passing a single positional true sets only the first
 * parameter of EntertainmentActivityCapabilities, and all other capability values keep their
 * defaults.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.ui.graphics.Color

import org.zentadex.talk24.R

internal object TriviaRushActivityModule : UpcomingEntertainmentActivityModule(
    kind = EntertainmentActivityKind.TriviaRush,
    backendId = "trivia_rush",
    titleRes = R.string.entertainment_trivia_rush_title,
    descriptionRes = R.string.entertainment_trivia_rush_desc,
    adminBodyRes = R.string.admin_entertainment_trivia_rush_scope,
    icon = Icons.Default.Lightbulb,
    accent = Color(0xFFF59E0B),
    storeTab = "games",
    storeProductType = "room_trivia_rush",
    surfaces = setOf(
        EntertainmentActivitySurface.Manage,
        EntertainmentActivitySurface.Floating,
        EntertainmentActivitySurface.Scoreboard,
        EntertainmentActivitySurface.Announcement,
    ),
    capabilities = EntertainmentActivityCapabilities(true),
)
