/*
 * Turns a Smack presence type and mode into a PresenceKind and a colour, then draws that colour as
 * a small round status dot. presenceKind reduces the type and mode pair to one state,
 * presenceColor maps that state to a fixed colour, and PresenceIndicator chains the two. The dot
 * can have an optional ring in the theme's surface colour.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jivesoftware.smack.packet.Presence

/**
 * The type is checked first, so any type other than available, including null, is Offline whatever
 * the mode. An available type with a null or unlisted mode falls through to Online.
 */
fun presenceKind(type: Presence.Type?, mode: Presence.Mode?): PresenceKind = when {
    type != Presence.Type.available -> PresenceKind.Offline
    mode == Presence.Mode.chat -> PresenceKind.Chat
    mode == Presence.Mode.away -> PresenceKind.Away
    mode == Presence.Mode.xa -> PresenceKind.ExtendedAway
    mode == Presence.Mode.dnd -> PresenceKind.Busy
    else -> PresenceKind.Online
}

/**
 * These colours are fixed ARGB values and do not follow the Material theme.
 */
fun presenceColor(kind: PresenceKind): Color = when (kind) {
    PresenceKind.Online -> Color(0xFF24C768)
    PresenceKind.Chat -> Color(0xFF21D4A4)
    PresenceKind.Away -> Color(0xFFFFB020)
    PresenceKind.ExtendedAway -> Color(0xFFFF7A1A)
    PresenceKind.Busy -> Color(0xFFFF4D5E)
    PresenceKind.Offline -> Color(0xFF9AA0A6)
}

@Composable
fun PresenceIndicator(
    type: Presence.Type?,
    mode: Presence.Mode?,
    modifier: Modifier = Modifier,
    size: Dp = 12.dp,
    bordered: Boolean = true,
) {
    val color = presenceColor(presenceKind(type, mode))
    // When bordered, the outer circle is filled with the surface colour, and the padding insets
    // the coloured dot by 18% of size on each side. At the default 12dp that inset is 2.16dp,
    // which leaves a dot about 7.68dp across. When unbordered, the dot fills the whole circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (bordered) MaterialTheme.colorScheme.surface else color, CircleShape)
            .padding(if (bordered) size * 0.18f else 0.dp)
            .background(color, CircleShape),
    )
}
