/*
 * Renders one row of a lazy participant list. It wraps the participant at `index` in a rounded,
 * translucent card and passes it, together with the moderation flags and callbacks, to
 * ParticipantDetails.
 */
package org.zentadex.talk24.ui.room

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

/**
 * `index` must lie in `0 until items.size`, because `items[index]` throws
 * IndexOutOfBoundsException otherwise.
 */
@Composable
internal fun LazyItemScope.ParticipantListItem(
    items: List<RoomParticipant>,
    canManage: Boolean,
    onKick: (RoomParticipant) -> Unit,
    onBan: (RoomParticipant) -> Unit,
    canBanDevice: Boolean,
    onBanDevice: (RoomParticipant) -> Unit,
    index: Int
) {
    // The card uses the theme surface colour at 40% opacity and a 0.5dp white border at 10%
    // opacity.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f),
        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.1f))
    ) {
        ParticipantDetails(
            item = items[index],
            canManage = canManage,
            onKick = onKick,
            onBan = onBan,
            canBanDevice = canBanDevice,
            onBanDevice = onBanDevice
        )
    }
}
