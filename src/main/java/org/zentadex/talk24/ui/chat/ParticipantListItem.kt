/*
 * Draws one row of a lazy participant list. The lazy list passes an index, which picks a
 * participant from items. That participant is shown in a rounded, translucent card, and
 * ParticipantCardContent fills the card using the permission flags and callbacks given to this
 * class.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.model.RoomParticipant

internal class ParticipantListItem(
    private val items: List<RoomParticipant>,
    private val canManage: Boolean,
    private val onKick: (RoomParticipant) -> Unit,
    private val onBan: (RoomParticipant) -> Unit,
    private val canBanDevice: Boolean,
    private val onBanDevice: (RoomParticipant) -> Unit,
) : LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // items[index] throws when the index is outside items, so the lazy list's item count must
        // equal items.size.
        val participant = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f),
            border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.1f)),
        ) {
            // Both permission flags and all three callbacks go through unchanged, since this class
            // adds no checks of its own.
            ParticipantCardContent(
                participant = participant,
                canManage = canManage,
                canBanDevice = canBanDevice,
                onKick = onKick,
                onBan = onBan,
                onBanDevice = onBanDevice,
            )
        }
    }
}
