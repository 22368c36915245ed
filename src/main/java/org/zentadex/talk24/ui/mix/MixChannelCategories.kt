/*
 * Holds a fixed list of channel category ids and maps an id to a Material icon. The list and the
 * icon mapping are kept apart, so an id added to the list without a matching branch in getIcon
 * gets the fallback Category icon. Unknown ids, empty strings and "general" all fall back to that
 * icon as well.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Style
import androidx.compose.ui.graphics.vector.ImageVector

object MixChannelCategories {
    /**
     * Twenty lowercase ids in display order; every id except "general" has its own branch in
     * getIcon.
     */
    val ids: List<String> = listOf(
        "general",
        "news",
        "sports",
        "music",
        "movies",
        "gaming",
        "tech",
        "education",
        "business",
        "lifestyle",
        "travel",
        "food",
        "fashion",
        "art",
        "photography",
        "books",
        "health",
        "finance",
        "astrology",
        "community",
    )

    /**
     * Never fails on unknown input. For example, "Books" is lowercased to "books" and gets
     * MenuBook, whose auto-mirrored form flips in right-to-left layouts.
     */
    fun getIcon(categoryId: String): ImageVector {
        // Kotlin's lowercase() uses the root locale, so matching does not depend on the device
        // language.
        return when (categoryId.lowercase()) {
            "news" -> Icons.Default.Newspaper
            "tech" -> Icons.Default.Memory
            "sports" -> Icons.Default.SportsSoccer
            "movies" -> Icons.Default.Movie
            "gaming" -> Icons.Default.SportsEsports
            "music" -> Icons.Default.MusicNote
            "photography" -> Icons.Default.PhotoCamera
            "fashion" -> Icons.Default.Checkroom
            "art" -> Icons.Default.Palette
            "books" -> Icons.AutoMirrored.Filled.MenuBook
            "business" -> Icons.Default.BusinessCenter
            "education" -> Icons.Default.School
            "lifestyle" -> Icons.Default.Style
            "travel" -> Icons.Default.FlightTakeoff
            "food" -> Icons.Default.Restaurant
            "health" -> Icons.Default.Favorite
            "finance" -> Icons.Default.AccountBalanceWallet
            "astrology" -> Icons.Default.AutoAwesome
            "community" -> Icons.Default.Groups
            else -> Icons.Default.Category
        }
    }
}
