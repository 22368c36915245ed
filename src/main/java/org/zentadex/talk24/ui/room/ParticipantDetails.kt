package org.zentadex.talk24.ui.room

import androidx.compose.runtime.Composable
import org.zentadex.talk24.model.RoomParticipant

/**
 * One participant's row (ParticipantRowContent) whose kick and ban actions hand back the whole
 * participant.
 */
@Composable
internal fun ParticipantDetails(
    item: RoomParticipant,
    canManage: Boolean,
    onKick: (RoomParticipant) -> Unit,
    onBan: (RoomParticipant) -> Unit,
    canBanDevice: Boolean,
    onBanDevice: (RoomParticipant) -> Unit
) {
    ParticipantRowContent(item, canManage, { onKick(item) }, { onBan(item) }, canBanDevice, onBanDevice)()
}
