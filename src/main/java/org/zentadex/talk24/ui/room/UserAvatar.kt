package org.zentadex.talk24.ui.room

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.zentadex.talk24.ui.roster.components.RoomAvatarImage

/**
 * A round avatar for a room user: the picture at [avatar] when it is an http(s) URL, else the
 * first letter of the nickname (or of the username when the nickname is blank) on a tile coloured
 * from that name. With [showPresence] a small green dot marks the user as present.
 */
@Composable
fun UserAvatar(
    avatar: String?,
    nickname: String,
    username: String,
    size: Dp,
    showPresence: Boolean
) {
    Box {
        RoomAvatarImage(
            name = nickname.ifBlank { username },
            avatarUrl = avatar.orEmpty(),
            size = size,
            shape = CircleShape
        )
        if (showPresence) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(size / 4)
                    .clip(CircleShape)
                    .background(Color(0xFF4CAF50))
            )
        }
    }
}
