/*
 * Draws one room participant as a row: a presence dot, then the name, username and
 * role/affiliation, then moderation buttons. It is a composable function object, so a caller
 * builds it with the participant, permission flags and callbacks, and invokes it during
 * composition. The buttons appear only when canManage is true. Each button also needs the
 * participant data that its callback receives: the nickname for kicks, the bare JID for account
 * bans, and the whole participant for device bans.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.components.PresenceIndicator
import org.zentadex.talk24.util.toUsername

/**
 * Has no mutable state, because every value comes from the constructor, so a changed participant
 * or flag needs a new instance.
 */
internal class ParticipantRowContent(
    private val participant: RoomParticipant,
    private val canManage: Boolean,
    private val onKick: (String) -> Unit,
    private val onBan: (String) -> Unit,
    private val canBanDevice: Boolean,
    private val onBanDevice: (RoomParticipant) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When presenceMode is null, mode is passed as null rather than converted.
            PresenceIndicator(
                type = participant.presenceType.toPresenceType(),
                mode = participant.presenceMode?.toPresenceMode(),
                size = 12.dp,
                bordered = false,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the leftover width, which pushes the action buttons
            // to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(safeParticipantDisplayName(participant), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                // Falls back to fullJid when bareJid is null, so the username line always has a
                // source.
                Text(
                    (participant.bareJid ?: participant.fullJid).toUsername(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                )
                Text(
                    "${participant.role} / ${participant.affiliation}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                    fontWeight = FontWeight.Medium,
                )
            }
            if (canManage) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Kicking works by nickname, so a blank nickname hides this button.
                    if (participant.nickname.isNotBlank()) {
                        IconButton(onClick = { onKick(participant.nickname) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Rounded.PersonRemove, stringResource(R.string.kick), tint = contentColorFor(MaterialTheme.colorScheme.background), modifier = Modifier.size(16.dp))
                        }
                    }
                    // An account ban is offered only when bareJid is neither null nor blank, and
                    // that bareJid is what onBan receives.
                    if (!participant.bareJid.isNullOrBlank()) {
                        IconButton(onClick = { onBan(participant.bareJid) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Rounded.Block, stringResource(R.string.ban_account), tint = contentColorFor(MaterialTheme.colorScheme.background), modifier = Modifier.size(16.dp))
                        }
                    }
                    // Device bans are only offered for resources starting with "t24a."
                    if (canBanDevice && participant.fullJid.substringAfter("/", "").startsWith("t24a.")) {
                        // With fullJid "room@conf/t24a.k9" the resource is "t24a.k9", so this
                        // button shows. A fullJid with no slash yields an empty resource, which
                        // hides the button. This button uses the same Block icon as the account
                        // ban and differs only in its content description.
                        IconButton(onClick = { onBanDevice(participant) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Rounded.Block, stringResource(R.string.ban_device), tint = contentColorFor(MaterialTheme.colorScheme.background), modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }
    }
}
