package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.components.DetailContainer
import org.zentadex.talk24.ui.settings.components.SettingsToggleItem

/** Theme mode, dynamic colours, bubble style and font size; each writes straight into viewModel. */
@Composable
fun AppearanceDetail(viewModel: SettingsViewModel) {
    DetailContainer {
        Text(stringResource(R.string.appearance_tab), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "system" to R.string.theme_mode_system,
                "light" to R.string.theme_mode_light,
                "dark" to R.string.theme_mode_dark,
            ).forEach { (mode, label) ->
                FilterChip(
                    selected = viewModel.themeMode == mode,
                    onClick = { viewModel.themeMode = mode },
                    label = { Text(stringResource(label)) }
                )
            }
        }
        SettingsToggleItem(
            stringResource(R.string.dynamic_colors_label),
            stringResource(R.string.dynamic_colors_desc),
            viewModel.useDynamicTheming,
            { viewModel.useDynamicTheming = it },
            icon = Icons.Default.ColorLens
        )
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.bubble_style_label), style = MaterialTheme.typography.bodyLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "Rounded" to R.string.bubble_style_rounded,
                "Classic" to R.string.bubble_style_classic,
                "Minimal" to R.string.bubble_style_minimal,
            ).forEach { (style, label) ->
                FilterChip(
                    selected = viewModel.bubbleStyle == style,
                    onClick = { viewModel.bubbleStyle = style },
                    label = { Text(stringResource(label)) }
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.font_size_label), style = MaterialTheme.typography.bodyLarge)
        Slider(
            value = viewModel.fontSizeMultiplier,
            onValueChange = { viewModel.fontSizeMultiplier = it },
            valueRange = 0.8f..1.4f
        )
    }
}
