/*
 * Renders the chat settings panel inside a DetailContainer as two headed groups split by a
 * divider: chat history controls first, then the quick switcher toggle. Every control reads its
 * value from SettingsViewModel and writes user changes straight back to the same property. The
 * view model therefore holds all state, and this composable keeps none of its own. The history
 * limit field is shown only while history saving is on.
 */
package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.components.DetailContainer
import org.zentadex.talk24.ui.settings.components.SettingsToggleItem

@Composable
fun ChatDetail(viewModel: SettingsViewModel) {
    DetailContainer {
        Text(
            text = stringResource(R.string.history_settings_title),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Toggling writes enableChatHistory, which on each composition also decides whether the
        // limit field below is shown.
        SettingsToggleItem(
            label = stringResource(R.string.save_history_label),
            description = stringResource(R.string.save_history_desc),
            isChecked = viewModel.enableChatHistory,
            onCheckedChange = { viewModel.enableChatHistory = it },
            icon = Icons.Default.History
        )

        // Switching history off only hides the field and does not clear maxHistoryMessages, so its
        // last text reappears when history is switched back on.
        if (viewModel.enableChatHistory) {
            // Each edit stores the raw text as typed. KeyboardType.Number only asks for a numeric
            // keypad, so this field does not parse or bound the value.
            OutlinedTextField(
                value = viewModel.maxHistoryMessages,
                onValueChange = { viewModel.maxHistoryMessages = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                label = { Text(stringResource(R.string.max_history_messages_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp)
            )
        }

        // The divider uses a fixed white at 10% alpha, independent of the theme colors used by the
        // headings.
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = Color.White.copy(alpha = 0.1f))

        Text(
            text = stringResource(R.string.chat_settings_desc),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Follows the same read-and-write pattern as the history toggle, bound to
        // showQuickSwitcher.
        SettingsToggleItem(
            label = stringResource(R.string.show_quick_switcher_label),
            description = stringResource(R.string.show_quick_switcher_desc),
            isChecked = viewModel.showQuickSwitcher,
            onCheckedChange = { viewModel.showQuickSwitcher = it },
            icon = Icons.Default.SwapHoriz
        )
    }
}
