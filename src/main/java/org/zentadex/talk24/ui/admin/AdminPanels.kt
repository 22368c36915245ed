/*
 * Gives the admin lists shared building blocks: a section title, an accent-tinted info card and an
 * icon card with an optional status line. Two helpers print entertainment activity metadata as
 * comma-separated text. The surface summary follows the enum's declaration order, not the set's,
 * and an empty set gives an empty string. The capability summary lists the set flags in a fixed
 * order and gives "-" when none is set.
 */
package org.zentadex.talk24.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityCapabilities
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivitySurface

// Headers, info panels and scope cards of the admin command screens' lists.

@Composable
internal fun AdminSectionHeader(titleRes: Int) {
    // Titles use the primary colour and an 8 dp top gap to separate each section from the content
    // above it.
    Text(
        stringResource(titleRes),
        modifier = Modifier.padding(top = 8.dp),
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
internal fun AdminInfoPanel(title: String, body: String, accent: Color) {
    ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
        // The accent at 8% opacity is drawn over the card's own colour behind the padded content.
        // The title uses the full accent so it stands out from the faint tint.
        Column(
            Modifier.background(accent.copy(alpha = 0.08f)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, fontWeight = FontWeight.Bold, color = accent)
            Text(body, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A null status leaves out the technical line. */
@Composable
internal fun EntertainmentAdminScopeCard(title: String, body: String, icon: ImageVector, accent: Color, status: String? = null) {
    ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            // A 40 dp circle filled with the accent at 15% opacity holds the icon, which is tinted
            // with the full accent; the icon is decorative, so it has no content description.
            Box(Modifier.size(40.dp).background(accent.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, tint = accent)
            }
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(body, style = MaterialTheme.typography.bodySmall)
                // The status line is drawn only when status is non-null; an empty string still
                // draws an empty line.
                status?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}

/** The surfaces by name, in declaration order: "Manage, Floating". */
internal fun entertainmentSurfaceSummary(surfaces: Set<EntertainmentActivitySurface>): String =
    EntertainmentActivitySurface.entries.filter { it in surfaces }.joinToString(", ") { it.name }

/** The capability flags that are set, by name; "-" when none is. */
internal fun entertainmentCapabilitySummary(capabilities: EntertainmentActivityCapabilities): String =
    listOfNotNull(
        "livekit-data".takeIf { capabilities.usesLiveKitDataChannel },
        "spatial-audio".takeIf { capabilities.usesSpatialAudio },
        "wallet".takeIf { capabilities.usesWalletBalance },
        "multi-instance".takeIf { capabilities.supportsMultipleInstances },
        "settings".takeIf { capabilities.hasSettings },
        "upcoming".takeIf { capabilities.upcoming },
    ).joinToString(", ").ifEmpty { "-" }
