/*
 * Registers the vault hunt activity as fixed values for the upcoming base, which builds a locked
 * card with only a store action. Like trivia rush, it sets only the first positional capability
 * parameter to true. It shares the Token icon with spin bottle, and the purple accent tells them
 * apart.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Token
import androidx.compose.ui.graphics.Color

import org.zentadex.talk24.R

internal object VaultHuntActivityModule : UpcomingEntertainmentActivityModule(
    kind = EntertainmentActivityKind.VaultHunt,
    backendId = "vault_hunt",
    titleRes = R.string.entertainment_vault_hunt_title,
    descriptionRes = R.string.entertainment_vault_hunt_desc,
    adminBodyRes = R.string.admin_entertainment_vault_hunt_scope,
    icon = Icons.Default.Token,
    accent = Color(0xFF8B5CF6),
    storeTab = "games",
    storeProductType = "room_vault_hunt",
    surfaces = setOf(
        EntertainmentActivitySurface.Manage,
        EntertainmentActivitySurface.Floating,
        EntertainmentActivitySurface.Scoreboard,
        EntertainmentActivitySurface.Announcement,
    ),
    capabilities = EntertainmentActivityCapabilities(true),
)
