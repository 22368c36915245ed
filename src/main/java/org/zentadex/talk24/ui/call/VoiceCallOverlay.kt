package org.zentadex.talk24.ui.call

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.util.toUsername

@Composable
fun VoiceCallOverlay(
    call: VoiceCallUi,
    rtcState: AudioStageRtcState,
    peerName: String,
    avatarBytes: ByteArray?,
    minimized: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onEnd: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleMinimized: () -> Unit,
    onOpenPeerChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val resolvedPeerName = remember(call.callId, peerName, call.caller, call.callee) {
        resolvedCallPeerName(peerName, call)
    }
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val marginPx = with(density) { OverlaySafeMargin.toPx() }
    // Measured sizes start at 0 until the first onSizeChanged; readers fall back to the
    // minimum-size constants until then.
    val expandedWidthPx = remember(call.callId) { mutableFloatStateOf(0f) }
    val expandedHeightPx = remember(call.callId) { mutableFloatStateOf(0f) }
    val minimizedWidthPx = remember(call.callId) { mutableFloatStateOf(0f) }
    val minimizedHeightPx = remember(call.callId) { mutableFloatStateOf(0f) }
    // NaN means "not placed yet". Each mode keeps its own position, and the position is remembered
    // per callId, so a new call starts at the default spot again and switching mode keeps where
    // each card was dragged.
    val expandedOffsetX = remember(call.callId) { mutableFloatStateOf(Float.NaN) }
    val expandedOffsetY = remember(call.callId) { mutableFloatStateOf(Float.NaN) }
    val minimizedOffsetX = remember(call.callId) { mutableFloatStateOf(Float.NaN) }
    val minimizedOffsetY = remember(call.callId) { mutableFloatStateOf(Float.NaN) }

    // Terminal calls stay visible so the declined, missed or ended text can be shown before the
    // call leaves both active and terminal.
    AnimatedVisibility(visible = call.active || call.terminal) {
        // The compact card is shown only for an accepted call. A pending or finished call always
        // uses the full card, even when minimized is true.
        if (minimized && call.status == "accepted") {
            // Before the first measurement the width is 0, so the default placement uses the
            // minimum card size instead. A real card is never narrower than MinimizedOverlayWidth
            // because of widthIn below.
            val cardWidthPx = minimizedWidthPx.floatValue.coerceAtLeast(with(density) { MinimizedOverlayWidth.toPx() })
            val cardHeightPx = minimizedHeightPx.floatValue.coerceAtLeast(with(density) { MinimizedOverlayHeight.toPx() })
            // Default minimized spot is the top-right corner, one margin from the right and top
            // edges. Example: screen 1080 px, margin 30 px, fallback width 605 px gives x = 445.
            if (minimizedOffsetX.floatValue.isNaN()) {
                minimizedOffsetX.floatValue = clampOverlayX(
                    marginPx = marginPx,
                    screenWidthPx = screenWidthPx,
                    offsetX = screenWidthPx - cardWidthPx - marginPx,
                    cardWidthPx = cardWidthPx,
                )
            }
            if (minimizedOffsetY.floatValue.isNaN()) {
                minimizedOffsetY.floatValue = clampOverlayY(
                    marginPx = marginPx,
                    screenHeightPx = screenHeightPx,
                    offsetY = marginPx,
                    cardHeightPx = cardHeightPx,
                )
            }
            Surface(
                modifier = modifier
                    .offset {
                        IntOffset(
                            minimizedOffsetX.floatValue.roundToInt(),
                            minimizedOffsetY.floatValue.roundToInt(),
                        )
                    }
                    .onSizeChanged { size ->
                        minimizedWidthPx.floatValue = size.width.toFloat()
                        minimizedHeightPx.floatValue = size.height.toFloat()
                        minimizedOffsetX.floatValue = clampOverlayX(
                            marginPx = marginPx,
                            screenWidthPx = screenWidthPx,
                            offsetX = minimizedOffsetX.floatValue,
                            cardWidthPx = minimizedWidthPx.floatValue,
                        )
                        minimizedOffsetY.floatValue = clampOverlayY(
                            marginPx = marginPx,
                            screenHeightPx = screenHeightPx,
                            offsetY = minimizedOffsetY.floatValue,
                            cardHeightPx = minimizedHeightPx.floatValue,
                        )
                    }
                    .pointerInput(
                        call.callId,
                        minimizedWidthPx.floatValue,
                        minimizedHeightPx.floatValue,
                        screenWidthPx,
                        screenHeightPx,
                    ) {
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            minimizedOffsetX.floatValue = clampOverlayX(
                                marginPx = marginPx,
                                screenWidthPx = screenWidthPx,
                                offsetX = minimizedOffsetX.floatValue + dragAmount.x,
                                cardWidthPx = minimizedWidthPx.floatValue,
                            )
                            minimizedOffsetY.floatValue = clampOverlayY(
                                marginPx = marginPx,
                                screenHeightPx = screenHeightPx,
                                offsetY = minimizedOffsetY.floatValue + dragAmount.y,
                                cardHeightPx = minimizedHeightPx.floatValue,
                            )
                        }
                    }
                    .widthIn(min = MinimizedOverlayWidth, max = 300.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 10.dp,
                shadowElevation = 10.dp,
            ) {
                Row(
                    modifier = Modifier
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFFEEF7FF),
                                    Color(0xFFF7ECFF),
                                ),
                            ),
                        )
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(contentAlignment = Alignment.TopStart) {
                        AvatarImage(
                            bytes = avatarBytes,
                            name = resolvedPeerName,
                            size = 42.dp,
                        )
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .size(14.dp),
                            shape = CircleShape,
                            color = Color(0xFF34C759),
                            tonalElevation = 0.dp,
                            shadowElevation = 0.dp,
                            content = ComposableSingletonsVoiceCallOverlayKt.compactCallBadgeIcon,
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            resolvedPeerName,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Text(
                            stringResource(R.string.voice_call_connected),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    FilledTonalIconButton(
                        onClick = onOpenPeerChat,
                        modifier = Modifier.size(36.dp),
                        content = ComposableSingletonsVoiceCallOverlayKt.compactOpenChatIcon,
                    )
                    FilledTonalIconButton(
                        onClick = onToggleMinimized,
                        modifier = Modifier.size(36.dp),
                        content = ComposableSingletonsVoiceCallOverlayKt.expandIcon,
                    )
                }
            }
        } else {
            // Before measurement the expanded card is assumed to span the screen minus both
            // margins, so the centred x equals the margin. Example: screen 1080 px, margin 30 px
            // gives width 1020 and x = 30.
            val cardWidthPx = expandedWidthPx.floatValue.coerceAtLeast(screenWidthPx - marginPx * 2f)
            val cardHeightPx = expandedHeightPx.floatValue.coerceAtLeast(with(density) { ExpandedOverlayHeight.toPx() })
            // Default expanded spot is horizontally centred and one margin below the top.
            if (expandedOffsetX.floatValue.isNaN()) {
                expandedOffsetX.floatValue = clampOverlayX(
                    marginPx = marginPx,
                    screenWidthPx = screenWidthPx,
                    offsetX = (screenWidthPx - cardWidthPx) / 2f,
                    cardWidthPx = cardWidthPx,
                )
            }
            if (expandedOffsetY.floatValue.isNaN()) {
                expandedOffsetY.floatValue = clampOverlayY(
                    marginPx = marginPx,
                    screenHeightPx = screenHeightPx,
                    offsetY = marginPx,
                    cardHeightPx = cardHeightPx,
                )
            }
            Surface(
                modifier = modifier
                    .offset {
                        IntOffset(
                            expandedOffsetX.floatValue.roundToInt(),
                            expandedOffsetY.floatValue.roundToInt(),
                        )
                    }
                    .onSizeChanged { size ->
                        expandedWidthPx.floatValue = size.width.toFloat()
                        expandedHeightPx.floatValue = size.height.toFloat()
                        expandedOffsetX.floatValue = clampOverlayX(
                            marginPx = marginPx,
                            screenWidthPx = screenWidthPx,
                            offsetX = expandedOffsetX.floatValue,
                            cardWidthPx = expandedWidthPx.floatValue,
                        )
                        expandedOffsetY.floatValue = clampOverlayY(
                            marginPx = marginPx,
                            screenHeightPx = screenHeightPx,
                            offsetY = expandedOffsetY.floatValue,
                            cardHeightPx = expandedHeightPx.floatValue,
                        )
                    }
                    .pointerInput(
                        call.callId,
                        expandedWidthPx.floatValue,
                        expandedHeightPx.floatValue,
                        screenWidthPx,
                        screenHeightPx,
                    ) {
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            expandedOffsetX.floatValue = clampOverlayX(
                                marginPx = marginPx,
                                screenWidthPx = screenWidthPx,
                                offsetX = expandedOffsetX.floatValue + dragAmount.x,
                                cardWidthPx = expandedWidthPx.floatValue,
                            )
                            expandedOffsetY.floatValue = clampOverlayY(
                                marginPx = marginPx,
                                screenHeightPx = screenHeightPx,
                                offsetY = expandedOffsetY.floatValue + dragAmount.y,
                                cardHeightPx = expandedHeightPx.floatValue,
                            )
                        }
                    }
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(0.94f)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 10.dp,
                shadowElevation = 10.dp,
            ) {
                Column(
                    modifier = Modifier
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFFEEF7FF),
                                    Color(0xFFF7ECFF),
                                    Color(0xFFFFF4F0),
                                ),
                            ),
                        )
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val pulse = rememberInfiniteTransition(label = "voice-call-pulse")
                    val iconPulse by pulse.animateFloat(
                        initialValue = 0.92f,
                        targetValue = 1.08f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
                            repeatMode = RepeatMode.Reverse,
                        ),
                        label = "voice-call-icon-scale",
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            modifier = Modifier.scale(
                                if (rtcState.connected && rtcState.speakerIdentities.isNotEmpty()) {
                                    iconPulse
                                } else {
                                    1f
                                },
                            ),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            AvatarImage(
                                bytes = avatarBytes,
                                name = resolvedPeerName,
                                size = 62.dp,
                            )
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(22.dp),
                                shape = CircleShape,
                                color = when {
                                    call.connected -> Color(0xFF34C759)
                                    call.incoming -> Color(0xFF4E67A2)
                                    else -> MaterialTheme.colorScheme.primary
                                },
                                tonalElevation = 0.dp,
                                shadowElevation = 0.dp,
                                content = ComposableSingletonsVoiceCallOverlayKt.callBadgeIcon,
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Epoch seconds, reset whenever the call or its status changes.
                            val nowSeconds = remember(call.callId, call.status) {
                                mutableLongStateOf(System.currentTimeMillis() / 1000L)
                            }
                            // Refreshes the clock used for the elapsed call time once per second.
                            LaunchedEffect(call.callId, call.status) {
                                // The captured call never changes inside this loop, so it stops
                                // when the keys change and the effect is cancelled, not through
                                // this condition. It ticks only while the call is accepted.
                                while (call.status == "accepted") {
                                    nowSeconds.longValue = System.currentTimeMillis() / 1000L
                                    delay(1_000L)
                                }
                            }
                            Text(
                                resolvedPeerName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Spacer(Modifier.height(3.dp))
                            Text(
                                when {
                                    call.status == "pending" && call.incoming -> {
                                        stringResource(R.string.voice_call_incoming)
                                    }
                                    call.status == "pending" -> stringResource(R.string.voice_call_ringing)
                                    call.status == "accepted" && rtcState.connected -> {
                                        stringResource(
                                            R.string.voice_call_connected_with_duration,
                                            formatCallDuration((nowSeconds.longValue - call.acceptedAt).coerceAtLeast(0)),
                                        )
                                    }
                                    call.status == "accepted" -> stringResource(R.string.voice_call_connecting)
                                    call.status == "declined" -> stringResource(R.string.voice_call_declined)
                                    call.status == "missed" -> stringResource(R.string.voice_call_missed)
                                    else -> stringResource(R.string.voice_call_ended)
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            if (call.status == "accepted") {
                                // An RTC error also counts as a poor connection, so the
                                // reconnecting text is drawn in red.
                                val poorConnection = rtcState.poorConnectionIdentities.isNotEmpty() || rtcState.error != null
                                Text(
                                    when {
                                        // Error and connecting both read as reconnecting and are
                                        // checked before poor. A poor link is reported only while
                                        // media is otherwise settled.
                                        rtcState.error != null -> stringResource(R.string.voice_call_quality_reconnecting)
                                        rtcState.connecting -> stringResource(R.string.voice_call_quality_reconnecting)
                                        poorConnection -> stringResource(R.string.voice_call_quality_poor)
                                        rtcState.connected -> stringResource(R.string.voice_call_quality_good)
                                        else -> stringResource(R.string.voice_call_quality_connecting)
                                    },
                                    color = if (poorConnection) {
                                        Color(0xFFD64545)
                                    } else if (rtcState.connected) {
                                        Color(0xFF1B7F4A)
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // Incoming pending calls get decline and accept. Accepted calls get chat,
                        // mute, speaker, end and minimize. Outgoing pending and finished calls get
                        // only end.
                        if (call.status == "pending" && call.incoming) {
                            CallControlButton(
                                onClick = onDecline,
                                containerColor = Color(0xFFFFE2E0),
                                content = ComposableSingletonsVoiceCallOverlayKt.declineIcon,
                            )
                            CallControlButton(
                                onClick = onAccept,
                                containerColor = Color(0xFFDFF8E8),
                                content = ComposableSingletonsVoiceCallOverlayKt.acceptIcon,
                            )
                        } else if (call.status == "accepted") {
                            CallControlButton(
                                onClick = onOpenPeerChat,
                                content = ComposableSingletonsVoiceCallOverlayKt.openChatIcon,
                            )
                            CallControlButton(onClick = onToggleMute) {
                                Icon(
                                    if (rtcState.muted) Icons.Default.MicOff else Icons.Default.Mic,
                                    contentDescription = stringResource(
                                        if (rtcState.muted) R.string.voice_call_unmute else R.string.voice_call_mute,
                                    ),
                                )
                            }
                            CallControlButton(onClick = onToggleSpeaker) {
                                Icon(
                                    if (rtcState.speakerphoneEnabled) Icons.Default.VolumeUp else Icons.Default.Hearing,
                                    contentDescription = stringResource(
                                        if (rtcState.speakerphoneEnabled) {
                                            R.string.voice_call_earpiece
                                        } else {
                                            R.string.voice_call_speaker
                                        },
                                    ),
                                )
                            }
                            CallControlButton(
                                onClick = onEnd,
                                containerColor = Color(0xFFFFE2E0),
                                content = ComposableSingletonsVoiceCallOverlayKt.endCallIcon,
                            )
                            CallControlButton(onClick = onToggleMinimized, content = ComposableSingletonsVoiceCallOverlayKt.minimizeIcon)
                        } else {
                            CallControlButton(
                                onClick = onEnd,
                                containerColor = Color(0xFFFFE2E0),
                                content = ComposableSingletonsVoiceCallOverlayKt.soleEndCallIcon,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keeps the card's left edge between one margin from the left and one margin from the right edge
 * of the screen.
 */
internal fun clampOverlayX(
    marginPx: Float,
    screenWidthPx: Float,
    offsetX: Float,
    cardWidthPx: Float,
): Float {
    val minX = marginPx
    // If the card is wider than the screen minus both margins, maxX would fall below minX and
    // coerceIn would throw. Pinning it to minX makes the card stick to the left margin instead.
    // Example: screen 1080, card 1100, margin 30 gives -50, which becomes 30.
    val maxX = (screenWidthPx - cardWidthPx - marginPx).coerceAtLeast(minX)
    return offsetX.coerceIn(minX, maxX)
}

/**
 * Vertical counterpart of clampOverlayX, with the same floor on maxY for cards taller than the
 * screen.
 */
internal fun clampOverlayY(
    marginPx: Float,
    screenHeightPx: Float,
    offsetY: Float,
    cardHeightPx: Float,
): Float {
    val minY = marginPx
    val maxY = (screenHeightPx - cardHeightPx - marginPx).coerceAtLeast(minY)
    return offsetY.coerceIn(minY, maxY)
}

@Composable
private fun CallControlButton(
    onClick: () -> Unit,
    containerColor: Color = MaterialTheme.colorScheme.secondaryContainer,
    content: @Composable () -> Unit,
) {
    // The content is boxed at a fixed icon size so every control button has the same footprint.
    FilledTonalIconButton(
        onClick = onClick,
        modifier = Modifier.size(ControlButtonSize),
        colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = containerColor),
    ) {
        Box(
            modifier = Modifier.size(ControlButtonIconSize),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}

/**
 * Minimum gap kept between the overlay and every screen edge.
 */
private val OverlaySafeMargin = 10.dp
/**
 * Matches the widthIn minimum of the compact card and is used as its width before measurement.
 */
private val MinimizedOverlayWidth = 220.dp
private val ExpandedOverlayHeight = 92.dp
private val MinimizedOverlayHeight = 64.dp
private val ControlButtonSize = 44.dp
private val ControlButtonIconSize = 22.dp

/**
 * Candidates in priority order: the given name, the other party for this direction, then caller
 * and callee as a fallback.
 */
private fun resolvedCallPeerName(peerName: String, call: VoiceCallUi): String {
    val candidates =
        listOf(
            peerName,
            if (call.incoming) call.caller else call.callee,
            call.caller,
            call.callee,
        )
    return candidates
        .map { it.substringBefore("/").substringBefore("@").toUsername().ifBlank { it.substringBefore("/").substringBefore("@") }.trim() }
        .firstOrNull { it.isNotBlank() && it != "0" }
        .orEmpty()
        .ifBlank { peerName.trim() }
}
