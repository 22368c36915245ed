/*
 * Renders two settings detail panels with Jetpack Compose, both reading and writing state on
 * SettingsViewModel. The security panel binds each toggle to a view model property, reading its
 * current value and assigning the new one in the change lambda. The trusted devices panel asks the
 * view model to refresh when it first appears, then shows a spinner, an empty message or a list,
 * based on the loading flag and device list, with any error text shown above. Each listed device
 * becomes a TrustedDeviceRow whose remove button sends that device id back to the view model. Two
 * private helpers build the row's shortened id and its formatted trust time.
 */
package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Filter
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.TrustedDeviceUiItem
import org.zentadex.talk24.ui.settings.components.DetailContainer
import org.zentadex.talk24.ui.settings.components.SettingsToggleItem

/**
 * The view model is the only store for these switches: each row shows a property and writes the
 * user's choice straight back to it, with no local state in between.
 */
@Composable
fun SecurityDetail(
    viewModel: SettingsViewModel,
    carbonsPolyfillRemoved: Boolean
) {
    DetailContainer {
        Text(stringResource(R.string.security_perf_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(8.dp))
        // Passes null where the GIF toggle below passes a description string.
        SettingsToggleItem(stringResource(R.string.enable_links_label), null, viewModel.enableClickableLinks, { viewModel.enableClickableLinks = it }, icon = Icons.Default.Link)
        SettingsToggleItem(stringResource(R.string.settings_enable_gifs_label), stringResource(R.string.settings_enable_gifs_desc), viewModel.enableGifLibrary, { viewModel.enableGifLibrary = it }, icon = Icons.Default.Gif)

        HorizontalDivider(Modifier.padding(vertical = 12.dp), color = Color.White.copy(alpha = 0.1f))

        SettingsToggleItem(stringResource(R.string.limit_images_label), null, viewModel.limitOneImagePerMessage, { viewModel.limitOneImagePerMessage = it }, icon = Icons.Default.Image)
        SettingsToggleItem(stringResource(R.string.deduplicate_images_label), null, viewModel.deduplicateImagesInChat, { viewModel.deduplicateImagesInChat = it }, icon = Icons.Default.Filter)
        // carbonsPolyfillRemoved goes in positionally as the fifth argument of SettingsToggleItem,
        // and only this toggle supplies it; the other toggles leave that parameter at its default.
        SettingsToggleItem(stringResource(R.string.message_carbons_label), null, viewModel.enableMessageCarbons, { viewModel.enableMessageCarbons = it }, carbonsPolyfillRemoved, icon = Icons.Default.Sync)
        SettingsToggleItem(stringResource(R.string.delivery_receipts_label), null, viewModel.enableDeliveryReceipts, { viewModel.enableDeliveryReceipts = it }, icon = Icons.Default.DoneAll)
    }
}

@Composable
fun TrustedDevicesDetail(viewModel: SettingsViewModel) {
    // Keying on Unit runs the refresh once each time this panel enters composition, not on every
    // recomposition; leaving the panel and coming back triggers it again.
    LaunchedEffect(Unit) {
        viewModel.refreshTrustedDevices()
    }

    DetailContainer {
        Text(
            text = stringResource(R.string.trusted_devices_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = stringResource(R.string.trusted_devices_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(modifier = Modifier.height(10.dp))

        // The error line does not depend on the branches below, so a failed refresh that leaves
        // earlier devices in place shows both the error and the list.
        viewModel.trustedDevicesError?.let { error ->
            Text(
                text = stringResource(R.string.trusted_devices_load_failed, error),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // The spinner appears only while loading with nothing to show yet. If devices are already
        // listed, a refresh keeps the list visible and instead disables every remove button
        // through the loading flag. Not loading with an empty list gives the empty message.
        if (viewModel.trustedDevicesLoading && viewModel.trustedDevices.isEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(
                    text = stringResource(R.string.executing_indicator),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (viewModel.trustedDevices.isEmpty()) {
            Text(
                text = stringResource(R.string.trusted_devices_empty),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                viewModel.trustedDevices.forEach { device ->
                    val showLabel = device.identity.ifBlank { stringResource(R.string.trusted_device_unknown) }
                    TrustedDeviceRow(
                        label = showLabel,
                        lastSeen = stringResource(R.string.trusted_devices_last_seen, formatDeviceTime(device.trustedAt)),
                        maskedId = maskDeviceId(device.deviceId),
                        current = device.isThisDevice,
                        loading = viewModel.trustedDevicesLoading,
                        onRemove = { viewModel.removeTrustedDevice(device.deviceId) }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = stringResource(R.string.trusted_devices_policy_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(R.string.trusted_devices_stale_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Stateless row: the caller passes ready-made strings and flags, and the row reports taps only
 * through onRemove.
 */
@Composable
private fun TrustedDeviceRow(
    label: String,
    lastSeen: String,
    maskedId: String,
    current: Boolean,
    loading: Boolean,
    onRemove: () -> Unit
) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
        tonalElevation = 1.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(Icons.Default.PhoneAndroid, contentDescription = null)

            // Weight 1f lets the text column take the leftover width, so the remove button stays
            // pinned to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = label,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    if (current) {
                        // The chip's onClick does nothing, so the chip only marks the current
                        // device.
                        AssistChip(
                            onClick = {},
                            label = { Text(stringResource(R.string.trusted_devices_current), style = MaterialTheme.typography.labelSmall) },
                            leadingIcon = { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
                        )
                    }
                }
                Text(
                    text = lastSeen,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = maskedId,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            TextButton(
                onClick = onRemove,
                enabled = !current && !loading
            ) {
                Text(stringResource(R.string.remove_action))
            }
        }
    }
}

/**
 * Shortens an id for display. A blank id gives an empty string. Otherwise the id is trimmed and
 * only its last 8 characters are kept, so "abcdef0123456789" becomes "...23456789". An id of 8 or
 * fewer characters is kept whole, so "abc" becomes "...abc". The prefix is always added, so short
 * ids get longer, not shorter.
 */
private fun maskDeviceId(deviceId: String): String {
    if (deviceId.isBlank()) return ""
    val compact = deviceId.trim().let { id ->
        if (id.length > 8) id.takeLast(8) else id
    }
    return "...$compact"
}

/**
 * Takes a time in epoch seconds. Zero or negative values mean no usable time and show as "-".
 */
private fun formatDeviceTime(epochSeconds: Long): String {
    if (epochSeconds <= 0L) return "-"
    // Short date and time style in the default locale and time zone, so the same value can read
    // differently on different devices.
    val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    // Date expects milliseconds, so seconds are multiplied by 1000; for example, 1700000000
    // seconds becomes 1700000000000 ms.
    return fmt.format(Date(epochSeconds * 1000L))
}
