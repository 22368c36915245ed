/*
 * Renders a settings detail panel that lists which server features an AdminCapabilities value
 * reports, using the SettingsViewModel only to trigger a refresh. A header row with a refresh
 * button sits above a column of capability rows, an optional upload size limit and a total feature
 * count. The panel holds no state of its own, so what it shows always comes from the admin
 * argument of the current composition.
 */
package org.zentadex.talk24.ui.settings.sections

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.AdminCapabilities
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.components.CapabilityItem
import org.zentadex.talk24.ui.settings.components.DetailContainer

@Composable
fun NetworkDetail(viewModel: SettingsViewModel, admin: AdminCapabilities) {
    // The context is read here, outside the let block, because Formatter.formatFileSize needs one
    // to produce a localized size string.
    val context = LocalContext.current
    DetailContainer {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.server_capabilities_title),
                fontWeight = FontWeight.Bold
            )
            // Tapping only calls refreshCapabilities on the view model. This composable reads
            // nothing back from it, so new values appear only when a caller recomposes it with a
            // fresh admin.
            IconButton(onClick = viewModel::refreshCapabilities) {
            }
        }
        // The 8.dp spacing separates every child, including the indented limit line and the
        // feature count, which adds its own top padding on top of that gap.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            CapabilityItem(stringResource(R.string.cap_admin_commands, ""), admin.adminCommandsSupported)
            CapabilityItem(stringResource(R.string.cap_adhoc_commands, ""), admin.adHocCommandsSupported)
            CapabilityItem(stringResource(R.string.cap_mam, ""), admin.mamSupported)
            CapabilityItem(stringResource(R.string.cap_muc, ""), admin.mucSupported)
            CapabilityItem(stringResource(R.string.cap_http_upload, ""), admin.httpUploadSupported)

            // Use the helper to format bytes
            admin.httpUploadMaxFileSizeBytes?.let { size ->
                val sizeString = Formatter.formatFileSize(context, size)
                // This indented bullet appears directly under the HTTP upload row only when the
                // limit is non-null. With no limit, the push row follows the upload row directly.
                Text(
                    text = "• ${stringResource(R.string.cap_http_upload_limit, sizeString)}",
                    modifier = Modifier.padding(start = 16.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            CapabilityItem(stringResource(R.string.cap_push, ""), admin.pushSupported)
            CapabilityItem(stringResource(R.string.cap_blocking, ""), admin.blockingSupported)
            CapabilityItem(stringResource(R.string.cap_carbons, ""), admin.carbonsSupported)
            CapabilityItem(stringResource(R.string.cap_pubsub, ""), admin.pubSubSupported)
            // The count is shown as reported by discoveredFeatureCount.
            Text(
                text = stringResource(R.string.cap_feature_count, admin.discoveredFeatureCount),
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}
