/*
 * Renders a room's audio stage as a card: a header with a live badge, the title and phrase, a join
 * or status pill, the elapsed time, an optional mute button and a dismiss button, then a wrapping
 * grid of seats, and in the full layout a runtime summary. Data comes in from stage, token and
 * rtcState, and every user action goes straight out through the callbacks with no local handling.
 * The only local state is a clock that ticks every 30 seconds and one endless pulse animation,
 * which drives both the background glow and each seat's level. The compact and minimal flags,
 * together with the measured width, choose sizes and spacing.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi

/**
 * The opt-in is required because FlowRow, used for the seat grid, is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AudioStageCompactPanel(
    stage: RoomAudioStageUi,
    token: RoomAudioStageTokenUi,
    rtcState: AudioStageRtcState,
    onDismiss: () -> Unit,
    onJoinAudio: () -> Unit,
    onToggleMute: () -> Unit,
    onRequestSeat: (Int) -> Unit,
    onLeaveSeat: (Int) -> Unit,
    onApproveSeat: (Int, String) -> Unit,
    onClearSeat: (Int) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    minimal: Boolean = false,
) {
    // Holds whole seconds since the epoch, because integer division drops the milliseconds; for
    // example, 1_700_000_000_999 ms becomes 1_700_000_000.
    var nowSeconds by remember { mutableLongStateOf(System.currentTimeMillis() / 1_000L) }
    // Keyed on liveStartedAt, so a new start time cancels the old loop and refreshes the clock at
    // once. Otherwise the loop runs until the panel leaves composition, so the shown duration can
    // lag by up to 30 seconds.
    LaunchedEffect(stage.liveStartedAt) {
        while (true) {
            nowSeconds = System.currentTimeMillis() / 1_000L
            delay(30_000L)
        }
    }
    val liveTransition = rememberInfiniteTransition(label = "audio-stage-live")
    // Swings between 0.45 and 1 over 1.1 s and then reverses. The same value tints the pink glow
    // and is passed to every seat as its level, so all of them pulse in step.
    val liveAlpha = liveTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_100),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "audio-stage-live-pulse",
    )
    // One shape instance is shared by the Surface and the border, so the outline follows the same
    // 22 dp corners.
    val shape = RoundedCornerShape(22.dp)
    // The Surface is transparent, so the Column's gradient supplies the whole background; the
    // Surface adds only the 8 dp shadow.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
    ) {
        // Modifier order matters: the gradient is painted first, drawBehind paints the decorations
        // over it, the border comes next, and padding comes last, so it insets only the content
        // and not the decorations.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF20134B),
                            Color(0xFF0D4D88),
                            Color(0xFF7A155F),
                        ),
                    ),
                )
                .drawBehind {
                    // The glow's alpha is the pulse value times 0.18, so it ranges from about
                    // 0.081 to 0.18. The radius scales with width; a 360 px card gives a radius of
                    // 115.2 px.
                    drawCircle(
                        color = Color(0xFFFF4FD8).copy(alpha = liveAlpha.value * 0.18f),
                        radius = size.width * 0.32f,
                        center = Offset(size.width * 0.08f, size.height * 0.08f),
                    )
                    // This second circle stays at a fixed alpha, so only the pink glow appears to
                    // breathe.
                    drawCircle(
                        color = Color(0xFF20E3FF).copy(alpha = 0.18f),
                        radius = size.width * 0.38f,
                        center = Offset(size.width * 0.92f, size.height * 0.22f),
                    )
                    // The negative vertical offset starts the arc above the top edge. Both of its
                    // box dimensions come from the width, so the arc stays circular whatever the
                    // card's height.
                    drawArc(
                        color = Color(0xFFFFD54F).copy(alpha = 0.25f),
                        startAngle = 190f,
                        sweepAngle = 150f,
                        useCenter = false,
                        topLeft = Offset(size.width * 0.54f, size.height * -0.12f),
                        size = androidx.compose.ui.geometry.Size(size.width * 0.38f, size.width * 0.38f),
                        style = Stroke(width = 5.dp.toPx()),
                    )
                }
                .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.16f)), shape)
                .padding(if (compact) 10.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(if (minimal) 6.dp else if (compact) 8.dp else 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge gradient and icon switch between warm colors with a mic when
                // stage.live is true and grey with a muted mic when it is false.
                Box(
                    modifier = Modifier
                        .size(if (compact) 36.dp else 44.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    if (stage.live) Color(0xFFFFE066) else Color(0xFF9CA3AF),
                                    if (stage.live) Color(0xFFFF2E93) else Color(0xFF4B5563),
                                ),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // contentDescription is null because the badge repeats state that the status
                    // pill already shows.
                    Icon(
                        imageVector = if (stage.live) Icons.Default.Mic else Icons.Default.MicOff,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 20.dp else 24.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.width(if (compact) 7.dp else 10.dp))
                // weight(1f) gives the text column only the width left after the trailing
                // controls, so long titles are cut off with an ellipsis instead of pushing the
                // buttons off the row.
                Column(modifier = Modifier.weight(1f)) {
                    // A blank title, including one made only of whitespace, falls back to the
                    // default string resource.
                    Text(
                        text = stage.title.ifBlank { stringResource(R.string.audio_stage_title) },
                        style = MaterialTheme.typography.titleSmall,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Minimal mode drops the phrase; compact mode limits it to one line, and the
                    // full layout allows two.
                    if (!minimal) {
                        Text(
                            text = stage.phrase.ifBlank { stringResource(R.string.audio_stage_default_phrase) },
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.76f),
                            maxLines = if (compact) 1 else 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The status pill gets the join callback, so joining audio is started from inside
                // the pill, not from this panel.
                AudioStageLiveStatusPill(stage, token, rtcState, onJoinAudio)
                // Recomputed whenever nowSeconds changes, which is at most once every 30 seconds,
                // or when liveStartedAt changes.
                Text(
                    text = formatStageDuration(stage.liveStartedAt, nowSeconds),
                    style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFFFFD54F),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = if (compact) 3.dp else 6.dp),
                )
                // The mute toggle appears only while connected with a token that can publish. The
                // icon shows the current state, while the description names the action a tap
                // performs.
                if (rtcState.connected && token.canPublish) {
                    IconButton(
                        onClick = onToggleMute,
                        modifier = Modifier.size(if (compact) 36.dp else 48.dp),
                    ) {
                        Icon(
                            imageVector = if (rtcState.muted) Icons.Default.MicOff else Icons.Default.Mic,
                            contentDescription = stringResource(
                                if (rtcState.muted) R.string.audio_stage_unmute else R.string.audio_stage_mute,
                            ),
                            tint = Color.White,
                        )
                    }
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(if (compact) 36.dp else 48.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            }

            // BoxWithConstraints exposes maxWidth, which the seat sizing and the row limits below
            // depend on.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Narrow widths or compact modes shrink the seat grid
                val tight = compact || minimal || maxWidth < 340.dp
                val veryNarrow = maxWidth < 300.dp
                // Branch order decides the size: veryNarrow wins even outside compact mode. At 320
                // dp in the full layout, tight is true but veryNarrow is false, giving 50 dp. At
                // 360 dp the result is 58 dp, and at 420 dp it is 72 dp. In compact mode at any
                // width of 300 dp or more, the result is 46 dp.
                val seatSize = when {
                    veryNarrow -> 42.dp
                    compact -> 46.dp
                    tight -> 50.dp
                    maxWidth < 390.dp -> 58.dp
                    else -> 72.dp
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        if (tight) 6.dp else 10.dp,
                        Alignment.CenterHorizontally,
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (tight) 8.dp else 10.dp),
                    maxItemsInEachRow = when {
                        veryNarrow -> 3
                        tight -> 4
                        maxWidth < 430.dp -> 5
                        else -> 6
                    },
                ) {
                    // The occupant is lowercased before the lookups, so a seat is highlighted or
                    // flagged only when the identity sets hold lowercase entries. isMine and
                    // isOnCall both require a publishing token whose seatIndex matches this seat;
                    // isOnCall also requires the private-call suspension. Requests depend on the
                    // stage being live, and removal depends on canManage.
                    stage.seats.forEach { seat ->
                        AudioStageMiniSeat(
                            seat = seat,
                            canRequest = stage.live,
                            isMine = token.canPublish && token.seatIndex == seat.index,
                            level = liveAlpha.value,
                            isHighlighted = rtcState.speakerIdentities.contains(seat.occupant.lowercase()),
                            hasPoorConnection = rtcState.poorConnectionIdentities.contains(seat.occupant.lowercase()),
                            isOnCall = token.canPublish && token.seatIndex == seat.index && rtcState.suspendedByPrivateCall,
                            canRemove = stage.canManage,
                            seatSize = seatSize,
                            isCompact = tight,
                            onRequestSeat = onRequestSeat,
                            onLeaveSeat = onLeaveSeat,
                            onApproveSeat = onApproveSeat,
                            onClearSeat = onClearSeat,
                        )
                    }
                }
            }
            // The runtime summary is shown only in the full layout, when neither compact nor
            // minimal is set.
            if (!compact && !minimal) {
                AudioStageRuntimeSummary(stage = stage, rtcState = rtcState)
            }
        }
    }
}
