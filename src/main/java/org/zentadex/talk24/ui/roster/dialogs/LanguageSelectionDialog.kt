package org.zentadex.talk24.ui.roster.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R

/**
 * The UI languages the app offers, as setting code and display name; the same codes the login
 * screen offers.
 */
private val rosterLanguages = listOf(
    "ar" to R.string.language_arabic,
    "de" to R.string.language_german,
    "en" to R.string.language_english,
)

/** Lists the UI languages; a tap hands the language code to [onLanguageSelected]. */
@Composable
fun LanguageSelectionDialog(
    onLanguageSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.select_language)) },
        text = {
            Column {
                rosterLanguages.forEach { (code, nameRes) ->
                    ListItem(
                        headlineContent = { Text(stringResource(nameRes)) },
                        modifier = Modifier.clickable { onLanguageSelected(code) }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel_button))
            }
        }
    )
}
