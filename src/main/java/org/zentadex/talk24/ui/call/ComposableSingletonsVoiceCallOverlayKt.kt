/*
 * Holds the voice call overlay's fixed icon lambdas in internal vals of a singleton object, each
 * built once when the object is initialised and reused across recompositions. The two compact
 * variants differ from their full counterparts only in padding or an 18dp size. The badge,
 * decline, accept and end icons use literal colours rather than MaterialTheme roles, so they stay
 * the same under any colour scheme.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * Composable lambdas shared by the voice call overlay.
 */
@Suppress("UnusedReceiverParameter", "ktlint:standard:backing-property-naming")
object ComposableSingletonsVoiceCallOverlayKt {
    /**
     * Uses 3dp of padding against 4dp in callBadgeIcon, and the null contentDescription leaves the
     * badge unlabelled.
     */
    internal val compactCallBadgeIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Call,
            contentDescription = null,
            modifier = Modifier.padding(3.dp),
            tint = Color.White,
        )
    }

    /**
     * Has the same chat glyph and description as openChatIcon, shrunk to 18dp for the compact
     * layout.
     */
    internal val compactOpenChatIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Chat,
            contentDescription = stringResource(R.string.voice_call_open_chat),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val expandIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.OpenInFull,
            contentDescription = stringResource(R.string.voice_call_expand),
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The white tint is fixed and does not follow the theme.
     */
    internal val callBadgeIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Call,
            contentDescription = null,
            modifier = Modifier.padding(4.dp),
            tint = Color.White,
        )
    }

    /**
     * Shares one tint literal with both end-call icons, while acceptIcon uses a different literal.
     */
    internal val declineIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.CallEnd,
            contentDescription = stringResource(R.string.voice_call_decline),
            tint = Color(0xFFB3261E),
        )
    }

    internal val acceptIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Call,
            contentDescription = stringResource(R.string.voice_call_accept),
            tint = Color(0xFF137333),
        )
    }

    internal val openChatIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Chat,
            contentDescription = stringResource(R.string.voice_call_open_chat),
        )
    }

    /**
     * Identical in content to soleEndCallIcon, though the two are separate vals.
     */
    internal val endCallIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.CallEnd,
            contentDescription = stringResource(R.string.voice_call_end),
            tint = Color(0xFFB3261E),
        )
    }

    /**
     * With no size modifier it draws at the Icon default of 24dp, unlike the 18dp expandIcon.
     */
    internal val minimizeIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.CloseFullscreen,
            contentDescription = stringResource(R.string.voice_call_minimize),
        )
    }

    /**
     * Carries the same end-call description as endCallIcon, so both read identically to
     * accessibility services.
     */
    internal val soleEndCallIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.CallEnd,
            contentDescription = stringResource(R.string.voice_call_end),
            tint = Color(0xFFB3261E),
        )
    }
}
