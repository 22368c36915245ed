/*
 * Compact Compose widgets for a live audio stage, drawn only from the stage model, a token and an
 * RTC state passed in on each recomposition; none of them holds state of its own. A summary row
 * and a join pill turn connection, mute, call and request flags into chips and a single label. A
 * seat tile maps the same flags to colours, a level-driven halo, one corner badge and a click
 * action. Actions go back to the caller as callbacks carrying the seat index, plus the occupant
 * when approving. A plain function formats elapsed stage time for display.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.NetworkWifi1Bar
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R
import org.zentadex.talk24.domain.audio.RoomAudioStageSeatUi
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi

/**
 * Shows a wrapped, centred row of status chips, or nothing at all when there is no connection, no
 * error text and no pending request.
 */
@androidx.compose.runtime.Composable
fun AudioStageRuntimeSummary(
    stage: RoomAudioStageUi,
    rtcState: AudioStageRtcState
) {
    // A seat counts as pending only when its status is exactly "requested". For example, two
    // requested seats out of eight gives a chip reading 2.
    val pendingCount = stage.seats.count { it.status == "requested" }
    // A non-empty poor-connection list alone does not open this gate. If the connection is down
    // with no error and no requests, the function returns before that chip is considered.
    val hasMeaningfulState = rtcState.connected || !rtcState.error.isNullOrBlank() || pendingCount > 0
    if (!hasMeaningfulState) return

    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Chips appear in a fixed order: pending requests, participants, poor connections, error.
        // The warning colours mark the pending, poor-connection and error chips.
        if (pendingCount > 0) {
            AudioStageSummaryChip(
                icon = { Icon(Icons.Filled.Chair, contentDescription = null, modifier = Modifier.size(13.dp)) },
                text = stringResource(R.string.audio_stage_pending_request_count, pendingCount),
                color = Color(0xFFFFD54F)
            )
        }
        if (rtcState.connected) {
            AudioStageSummaryChip(
                icon = { Icon(Icons.Filled.Headphones, contentDescription = null, modifier = Modifier.size(13.dp)) },
                text = stringResource(R.string.audio_stage_participant_count, rtcState.participantCount.coerceAtLeast(1))
            )
        }
        if (rtcState.poorConnectionIdentities.isNotEmpty()) {
            AudioStageSummaryChip(
                icon = { Icon(Icons.Filled.NetworkWifi1Bar, contentDescription = null, modifier = Modifier.size(13.dp)) },
                text = stringResource(R.string.audio_stage_poor_connection_count, rtcState.poorConnectionIdentities.size),
                color = Color(0xFFFFD54F)
            )
        }
        if (!rtcState.error.isNullOrBlank()) {
            AudioStageSummaryChip(
                icon = { Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(13.dp)) },
                text = stringResource(R.string.audio_stage_connection_issue),
                color = Color(0xFFFFB4AB)
            )
        }
    }
}

/**
 * `color` sets the content colour for both the icon slot and the text, and tints the border at 18%
 * alpha. The container stays translucent white whatever `color` is. The caller sizes the icon
 * inside the slot.
 */
@androidx.compose.runtime.Composable
fun AudioStageSummaryChip(
    icon: @androidx.compose.runtime.Composable () -> Unit,
    text: String,
    color: Color = Color.White
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.White.copy(alpha = 0.12f),
        contentColor = color,
        border = BorderStroke(1.dp, color.copy(alpha = 0.18f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            icon()
            // The label is kept to one line and ellipsised so long translations do not grow the
            // chip's height.
            Text(
                text = text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * A button whose label and icon summarise the stage's audio state. It is enabled only when the
 * stage is live and the media server is configured.
 */
@androidx.compose.runtime.Composable
fun AudioStageLiveStatusPill(
    stage: RoomAudioStageUi,
    token: RoomAudioStageTokenUi,
    rtcState: AudioStageRtcState,
    onJoinAudio: () -> Unit
) {
    // The first matching branch wins, so the order sets priority. For example, a connected, muted
    // user with a token available sees the muted label, because the muted check comes before the
    // token check.
    val label = when {
        !stage.live -> stringResource(R.string.audio_stage_not_live)
        !stage.liveKitConfigured -> stringResource(R.string.audio_stage_server_missing)
        rtcState.connecting -> stringResource(R.string.audio_stage_connecting)
        rtcState.suspendedByPrivateCall -> stringResource(R.string.audio_stage_suspended_for_call)
        rtcState.connected && rtcState.muted -> stringResource(R.string.audio_stage_muted)
        rtcState.connected -> stringResource(R.string.audio_stage_connected)
        token.available -> stringResource(R.string.audio_stage_audio_ready)
        else -> stringResource(R.string.audio_stage_join_audio)
    }
    // The icon uses its own ordering, separate from the label's. A stage that is not live but has
    // a token available shows the not-live label with the headphones icon. A connecting state
    // falls through to whichever later branch matches.
    val icon = when {
        rtcState.suspendedByPrivateCall -> androidx.compose.material.icons.Icons.Filled.Call
        rtcState.connected && rtcState.muted -> androidx.compose.material.icons.Icons.Filled.MicOff
        token.available -> androidx.compose.material.icons.Icons.Filled.Headphones
        stage.live -> androidx.compose.material.icons.Icons.Filled.GraphicEq
        else -> androidx.compose.material.icons.Icons.Filled.MicOff
    }
    // The click handler repeats the `enabled` condition, so the callback never fires while the
    // stage is off or unconfigured.
    TextButton(
        onClick = { if (stage.live && stage.liveKitConfigured) onJoinAudio() },
        enabled = stage.live && stage.liveKitConfigured,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.textButtonColors(
            containerColor = Color.White.copy(alpha = 0.16f),
            contentColor = Color.White,
            disabledContainerColor = Color.White.copy(alpha = 0.08f),
            disabledContentColor = Color.White.copy(alpha = 0.62f)
        )
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * One tappable seat tile. It shows a gradient disc with a mic or chair icon, an optional
 * audio-level halo, a single status badge, the seat index and, outside compact mode, a short
 * request label.
 */
@androidx.compose.runtime.Composable
fun AudioStageMiniSeat(
    seat: RoomAudioStageSeatUi,
    canRequest: Boolean,
    isMine: Boolean,
    level: Float,
    isHighlighted: Boolean,
    hasPoorConnection: Boolean,
    isOnCall: Boolean,
    canRemove: Boolean,
    seatSize: Dp,
    isCompact: Boolean,
    onRequestSeat: (Int) -> Unit,
    onLeaveSeat: (Int) -> Unit,
    onApproveSeat: (Int, String) -> Unit,
    onClearSeat: (Int) -> Unit
) {
    // Status strings compared here are "speaker", "requested" and "empty", and the role string is
    // "host". Any other status leaves the seat neither occupied nor requested.
    val occupied = seat.status == "speaker"
    val requested = seat.status == "requested"
    // The host role takes the host gradient even when the seat is also occupied or requested.
    val brush = when {
        seat.role == "host" -> Brush.linearGradient(listOf(Color(0xFFFFD54F), Color(0xFFFF2E93), Color(0xFF7C3AED)))
        occupied -> Brush.linearGradient(listOf(Color(0xFF20E5FF), Color(0xFF4F46E5)))
        requested -> Brush.linearGradient(listOf(Color(0xFFFFA726), Color(0xFFFF4081)))
        else -> Brush.linearGradient(listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0.08f)))
    }
    // Matches the halo Box and Canvas sizes below, so the drawn radii scale with compact mode.
    val haloSize = if (isCompact) 42.dp else 48.dp

    Column(
        modifier = Modifier
            .width(seatSize)
            .clip(RoundedCornerShape(if (isCompact) 14.dp else 18.dp))
            .clickable {
                // Only the first matching branch runs. Your own seat always triggers leave, even
                // if you can also remove. A user who can remove never requests seats: tapping an
                // empty seat as the host does nothing. Approval requires a non-blank occupant,
                // which is passed along with the index.
                when {
                    isMine -> onLeaveSeat(seat.index)
                    requested && canRemove && seat.occupant.isNotBlank() -> onApproveSeat(seat.index, seat.occupant)
                    canRequest && seat.status == "empty" && seat.role != "host" && !canRemove -> onRequestSeat(seat.index)
                    occupied && canRemove && seat.role != "host" -> onClearSeat(seat.index)
                    else -> Unit
                }
            }
            .background(Color.White.copy(alpha = 0.08f))
            .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)), RoundedCornerShape(if (isCompact) 14.dp else 18.dp))
            .padding(horizontal = if (isCompact) 5.dp else 8.dp, vertical = if (isCompact) 8.dp else 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (isCompact) 4.dp else 6.dp)
    ) {
        Box(
            modifier = Modifier.size(if (isCompact) 42.dp else 48.dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(if (isCompact) 42.dp else 48.dp)) {
                // The halo is drawn only when the viewer can request seats, and only on occupied
                // seats, host seats or a highlighted seat.
                if (canRequest && (occupied || seat.role == "host" || isHighlighted)) {
                    // The outer alpha grows with `level`. At level 0.5, a highlighted seat gets
                    // 0.26 + 0.11 = 0.37 and an ordinary one gets 0.18 + 0.09 = 0.27.
                    val auraAlpha = if (isHighlighted) 0.26f + (0.22f * level) else 0.18f + (0.18f * level)
                    // With a 48dp halo, the outer radius is 24dp when highlighted and about 21.3dp
                    // (48/2.25) otherwise.
                    drawCircle(
                        color = Color(0xFFFF4FD8).copy(alpha = auraAlpha),
                        radius = if (isHighlighted) (haloSize / 2f).toPx() else (haloSize / 2.25f).toPx()
                    )
                    // The inner ring is about 17.8dp (48/2.7) when highlighted and 15dp (48/3.2)
                    // otherwise, drawn over the outer circle.
                    drawCircle(
                        color = Color(0xFF20E5FF).copy(alpha = if (isHighlighted) 0.28f else 0.18f),
                        radius = (haloSize / if (isHighlighted) 2.7f else 3.2f).toPx()
                    )
                }
            }
            Box(
                modifier = Modifier
                    .size(if (isCompact) 36.dp else 42.dp)
                    .clip(CircleShape)
                    .background(brush)
                    .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.50f)), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (occupied) androidx.compose.material.icons.Icons.Filled.Mic else androidx.compose.material.icons.Icons.Filled.Chair,
                    contentDescription = null,
                    modifier = Modifier.size(if (isCompact) 19.dp else 22.dp),
                    tint = Color.White
                )
            }
            // Only one badge is shown, in this priority: on a call, then poor connection, then the
            // remove hint. A seat with a user who is on a call and poorly connected shows only the
            // call badge.
            if (isOnCall) {
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.Filled.Call,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF4F46E5))
                        .padding(2.dp),
                    tint = Color.White
                )
            } else if (hasPoorConnection) {
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.Filled.NetworkWifi1Bar,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF20134B))
                        .padding(2.dp),
                    tint = Color(0xFFFFD54F)
                )
            } else if (occupied && canRemove && seat.role != "host") {
                Icon(
                    imageVector = androidx.compose.material.icons.Icons.Filled.PersonRemove,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF4081))
                        .padding(2.dp),
                    tint = Color.White
                )
            }
        }
        // Shows the raw seat index with no offset. A seat with index 0 is labelled "0".
        Text(
            text = "${seat.index}",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium
        )
        // The request label is dropped in compact mode, leaving only the gradient to mark a
        // requested seat.
        if (requested && !isCompact) {
            Text(
                text = stringResource(R.string.audio_stage_request_sent_short),
                color = Color(0xFFFFD54F),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Both arguments are read as seconds on the same clock. A non-positive start gives "00:00", and a
 * start later than now is clamped to zero elapsed.
 */
fun formatStageDuration(startedAt: Long, nowSeconds: Long): String {
    if (startedAt <= 0L) return "00:00"
    val totalSeconds = (nowSeconds - startedAt).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    // The layout switches at one hour: below it the result is minutes:seconds, from it onward
    // hours:minutes. For example, 125 seconds gives "02:05" and 3725 seconds gives "01:02". Past
    // 99 hours the hours field grows beyond two digits.
    return if (hours > 0L) {
        "%02d:%02d".format(hours, minutes)
    } else {
        "%02d:%02d".format(minutes, totalSeconds % 60L)
    }
}
