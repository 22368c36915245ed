package org.zentadex.talk24.ui.mix.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.mix.MixChannelCategories

/** A button showing the chosen channel category; it opens a menu of MixChannelCategories.ids. */
@Composable
fun MixCategoryDropdown(value: String, onSelected: (String) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded = true }) {
            Icon(MixChannelCategories.getIcon(value), contentDescription = null)
            Text("${stringResource(R.string.store_channel_category)}: ${mixChannelCategoryLabel(value)}")
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            MixChannelCategories.ids.forEach { id ->
                DropdownMenuItem(
                    text = { Text(mixChannelCategoryLabel(id)) },
                    onClick = {
                        expanded = false
                        onSelected(id)
                    },
                    leadingIcon = { Icon(MixChannelCategories.getIcon(id), contentDescription = null) },
                )
            }
        }
    }
}

@Composable
fun MixCategoryDropdown(category: String, onCategoryChange: (String) -> Unit) =
    MixCategoryDropdown(value = category, onSelected = onCategoryChange)

/** The translated name of a channel category id; unknown ids read as "general". */
@Composable
fun mixChannelCategoryLabel(id: String): String = stringResource(
    when (id) {
        "news" -> R.string.mix_category_news
        "sports" -> R.string.mix_category_sports
        "music" -> R.string.mix_category_music
        "movies" -> R.string.mix_category_movies
        "gaming" -> R.string.mix_category_gaming
        "tech" -> R.string.mix_category_tech
        "education" -> R.string.mix_category_education
        "business" -> R.string.mix_category_business
        "lifestyle" -> R.string.mix_category_lifestyle
        "travel" -> R.string.mix_category_travel
        "food" -> R.string.mix_category_food
        "fashion" -> R.string.mix_category_fashion
        "art" -> R.string.mix_category_art
        "photography" -> R.string.mix_category_photography
        "books" -> R.string.mix_category_books
        "health" -> R.string.mix_category_health
        "finance" -> R.string.mix_category_finance
        "astrology" -> R.string.mix_category_astrology
        "community" -> R.string.mix_category_community
        else -> R.string.mix_category_general
    }
)
