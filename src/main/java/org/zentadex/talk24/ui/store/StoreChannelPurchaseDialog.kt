/*
 * Shows a dialog that collects a channel's display name, unique id, language and topic for a store
 * product, and passes the cleaned values to onConfirm. The four inputs live in rememberSaveable
 * state. The validity flags are recomputed from them on every recomposition, so the confirm button
 * turns on and off as the user types. The unique id is sanitized once per recomposition. That same
 * sanitized value is shown in the hint, checked for length and sent on confirm.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct
import org.zentadex.talk24.ui.mix.components.MixCategoryDropdown

/**
 * onConfirm receives the sanitized id, the trimmed display name, a language code and the topic
 * string. onDismiss serves both an outside dismiss request and the cancel button.
 */
@Composable
fun ChannelPurchaseDialog(
    product: StoreProduct,
    defaultLanguage: String,
    onDismiss: () -> Unit,
    onConfirm: (channelUniqueName: String, channelName: String, channelLanguage: String, channelTopic: String) -> Unit
) {
    // rememberSaveable keeps partly typed values across configuration changes, so rotating the
    // screen does not clear the form.
    var channelName by rememberSaveable { mutableStateOf("") }
    var uniqueName by rememberSaveable { mutableStateOf("") }
    // Starts from defaultLanguage, not from one of the chips. If that code is not "ar", "en" or
    // "de", no chip appears selected, and the value is confirmed as given unless the user taps a
    // chip.
    var channelLanguage by rememberSaveable { mutableStateOf(defaultLanguage) }
    var channelTopic by rememberSaveable { mutableStateOf("general") }

    // Derived fresh from the raw text, so the raw field keeps exactly what the user typed while
    // every check uses the sanitized form.
    val sanitizedUniqueName = sanitizeChannelId(uniqueName)
    // Checked after trimming, so "  a  " counts as length 1 and is rejected. Input is already
    // capped at 80 characters, so the trimmed length can never exceed the upper bound.
    val isNameValid = channelName.trim().length in 2..80
    // Measured on the sanitized id rather than the raw text, so characters that sanitizing strips
    // do not count toward the 3 minimum.
    val isUniqueNameValid = sanitizedUniqueName.length in 3..40
    // The error outline appears only after the user has typed something non-blank. An empty field
    // stays neutral even though confirm is still disabled.
    val uniqueNameError = uniqueName.isNotBlank() && !isUniqueNameValid

    // The dialog turns off the platform default width, so the content Column's fillMaxWidth(0.95f)
    // sets the dialog width.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(sanitizedUniqueName, channelName.trim(), channelLanguage, channelTopic) },
                enabled = isNameValid && isUniqueNameValid,
                modifier = Modifier.padding(horizontal = 8.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(stringResource(R.string.store_channel_purchase_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.store_channel_purchase_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.store_channel_purchase_title))
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Tinted badge naming the product being bought, so the user sees what the channel
                // purchase applies to.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                ) {
                    Text(
                        text = productDisplayTitle(product),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }

                OutlinedTextField(
                    value = channelName,
                    onValueChange = { channelName = it.take(80) },
                    label = { Text(stringResource(R.string.store_channel_name)) },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )

                OutlinedTextField(
                    value = uniqueName,
                    onValueChange = { uniqueName = it.take(40) },
                    label = { Text(stringResource(R.string.store_channel_unique_name)) },
                    placeholder = { Text(stringResource(R.string.store_channel_unique_name_placeholder)) },
                    leadingIcon = { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                    modifier = Modifier.fillMaxWidth(),
                    isError = uniqueNameError,
                    supportingText = { Text(stringResource(R.string.store_channel_unique_name_hint, if (sanitizedUniqueName.isBlank()) "..." else sanitizedUniqueName)) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        stringResource(R.string.store_channel_language),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The only language codes offered. Tapping a chip overwrites
                        // channelLanguage, and selection is by exact string match.
                        listOf("ar", "en", "de").forEach { lang ->
                            FilterChip(
                                selected = channelLanguage == lang,
                                onClick = { channelLanguage = lang },
                                label = { Text(nativeLanguageLabel(lang)) },
                                shape = RoundedCornerShape(10.dp)
                            )
                        }
                    }
                }

                // The selected topic replaces channelTopic as-is. No validation is applied, and it
                // starts as "general".
                MixCategoryDropdown(
                    value = channelTopic,
                    onSelected = { channelTopic = it },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    )
}

/**
 * Matches case-insensitively, and any code other than "ar" or "de" is labelled "English", so "fr"
 * would show as English. The result is only a display label and is never stored.
 */
private fun nativeLanguageLabel(language: String): String {
    return when (language.lowercase()) {
        "ar" -> "العربية"
        "de" -> "Deutsch"
        else -> "English"
    }
}
