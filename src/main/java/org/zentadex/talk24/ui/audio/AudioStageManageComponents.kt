/*
 * Renders an audio stage as two stateless composables: a status card for the whole stage and a row
 * for one seat. The card reads only the `RoomAudioStageUi` passed in. Its `live` flag picks the
 * colors, icon and chip text, and `liveKitConfigured` picks the server line. The seat row turns
 * its string `status` and `role` fields into flags, shows at most one action button, and for empty
 * seats can add invite chips. Neither composable keeps any state or calls the server. Every action
 * is sent back to the caller through the lambdas it passes in.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.audio.RoomAudioStageSeatUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.model.RoomParticipant

/** 오디오 스테이지 상태 카드입니다. */
@Composable
fun AudioStageStatusCard(stage: RoomAudioStageUi) {
    // The gradient sits on the inner Column and is drawn before `padding`, so it fills the whole
    // card, padding area included, inside the 22dp rounded shape.
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF20134B), Color(0xFF0B5D8A), Color(0xFF7A155F)),
                    ),
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The Canvas (48dp) and the Surface (42dp) are stacked and centred in the same
                // Box. The halo therefore shows as a ring about 3dp wide around the gradient disc.
                Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    // `drawCircle` with no radius uses half the smaller canvas side, here 24dp.
                    // The second circle is fixed at 18dp. Both alphas drop when the stage is not
                    // live, for example 0.28 to 0.10 for the outer one.
                    Canvas(modifier = Modifier.size(48.dp)) {
                        drawCircle(color = Color(0xFFFF4FD8).copy(alpha = if (stage.live) 0.28f else 0.10f))
                        drawCircle(
                            color = Color(0xFF20E3FF).copy(alpha = if (stage.live) 0.18f else 0.08f),
                            radius = 18.dp.toPx(),
                        )
                    }
                    // The Surface color is `Transparent` so the radial gradient from the
                    // `background` modifier shows through. The gold-to-pink pair is used when live
                    // and the grey pair when not.
                    Surface(
                        modifier = Modifier
                            .size(42.dp)
                            .background(
                                Brush.radialGradient(
                                    listOf(
                                        if (stage.live) Color(0xFFFFD54F) else Color(0xFFCBD5E1),
                                        if (stage.live) Color(0xFFFF2E93) else Color(0xFF64748B),
                                    ),
                                ),
                                CircleShape,
                            ),
                        shape = CircleShape,
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.42f)),
                    ) {
                        // The icon is decorative (`contentDescription` is null). The live state is
                        // also spelled out in text by the chip at the end of the row.
                        Icon(
                            imageVector = if (stage.live) Icons.Default.Mic else Icons.Default.MicOff,
                            contentDescription = null,
                            modifier = Modifier.padding(9.dp),
                            tint = Color.White,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // `weight(1f)` gives the text column all the width left over after the icon and
                // the chip. Long titles and phrases are cut with an ellipsis rather than pushing
                // the chip off the row.
                Column(modifier = Modifier.weight(1f)) {
                    // `ifBlank` also catches whitespace-only titles. An empty title or one like "
                    // " falls back to the default stage title resource.
                    Text(
                        text = stage.title.ifBlank { stringResource(R.string.audio_stage_title) },
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The phrase may wrap to two lines, unlike the single-line title, and falls
                    // back to the default phrase resource when blank.
                    Text(
                        text = stage.phrase.ifBlank { stringResource(R.string.audio_stage_default_phrase) },
                        color = Color.White.copy(alpha = 0.76f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // `onClick` is empty, so this chip only works as a live/not-live label and
                // triggers nothing.
                AssistChip(
                    onClick = {},
                    label = {
                        Text(
                            stringResource(
                                if (stage.live) {
                                    R.string.audio_stage_live
                                } else {
                                    R.string.audio_stage_not_live
                                },
                            ),
                        )
                    },
                )
            }
            // `guestSeats` is passed as the format argument of the capacity string resource.
            Text(
                text = stringResource(R.string.audio_stage_capacity, stage.guestSeats),
                color = Color.White.copy(alpha = 0.82f),
                style = MaterialTheme.typography.bodySmall,
            )
            // `liveKitConfigured` picks both the message and its tint: a green tone when ready, a
            // red tone when missing.
            Text(
                text = stringResource(
                    if (stage.liveKitConfigured) {
                        R.string.audio_stage_server_ready
                    } else {
                        R.string.audio_stage_server_missing
                    },
                ),
                color = if (stage.liveKitConfigured) Color(0xFF9AFFD5) else Color(0xFFFFB4AB),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * 스테이지 좌석 한 줄입니다. 좌석별 요청/승인/비우기 액션을 제공합니다.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AudioStageSeatRow(
    seat: RoomAudioStageSeatUi,
    canManage: Boolean,
    canRequest: Boolean,
    inviteCandidates: List<RoomParticipant>,
    onRequest: () -> Unit,
    onApprove: () -> Unit,
    onInvite: (RoomParticipant) -> Unit,
    onClear: () -> Unit,
) {
    // These flags come from exact, case-sensitive string matches. A status such as "Speaker" or
    // any unexpected value leaves all three false, and the seat is drawn in the neutral empty
    // style.
    val isSpeaker = seat.status == "speaker"
    val isRequested = seat.status == "requested"
    val isHost = seat.role == "host"

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 2.dp,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The first gradient color follows a priority order: host, then speaker, then
                // requested, then other. A host who is also a speaker therefore gets `primary`.
                // The second color is pink for any of those three states. Otherwise both stops are
                // `surfaceVariant`, which gives a flat fill.
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    if (isHost) {
                                        MaterialTheme.colorScheme.primary
                                    } else if (isSpeaker) {
                                        MaterialTheme.colorScheme.tertiary
                                    } else if (isRequested) {
                                        MaterialTheme.colorScheme.secondary
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant
                                    }.copy(alpha = 0.95f),
                                    if (isHost || isSpeaker || isRequested) {
                                        Color(0xFFFF4FD8)
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant
                                    },
                                ),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The mic icon depends only on `isSpeaker`. A host seat whose status is not
                    // "speaker" shows the chair icon.
                    Icon(
                        imageVector = if (isSpeaker) Icons.Default.Mic else Icons.Default.Chair,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The host seat gets a fixed label. Guest seats format `seat.index` into their
                    // label.
                    Text(
                        if (isHost) {
                            stringResource(R.string.audio_stage_host_chair)
                        } else {
                            stringResource(R.string.audio_stage_guest_chair, seat.index)
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    // The name falls back in order: nickname, then occupant, then the empty-chair
                    // text. For example, a blank nickname with occupant "abc" shows "abc".
                    Text(
                        seat.nickname.ifBlank { seat.occupant.ifBlank { stringResource(R.string.audio_stage_empty_chair) } },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                when {
                    // `when` takes only the first matching branch, so at most one button appears.
                    // A requested seat also meets the clear condition (not host, not "empty"), so
                    // managers see Approve rather than Clear for it. If no branch matches, no
                    // button is shown.
                    isRequested && canManage -> Button(
                        onClick = onApprove,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C3AED)),
                    ) { Text(stringResource(R.string.audio_stage_approve)) }
                    // Host seats can never be cleared from this row. Any non-empty guest status,
                    // including "speaker" or an unknown value, gets the Clear button for managers.
                    !isHost && seat.status != "empty" && canManage -> Button(
                        onClick = onClear,
                        shape = RoundedCornerShape(14.dp),
                    ) { Text(stringResource(R.string.audio_stage_clear_seat)) }
                    // The request button depends only on the seat being "empty" and `canRequest`.
                    // `canManage` plays no part here.
                    seat.status == "empty" && canRequest -> Button(
                        onClick = onRequest,
                        shape = RoundedCornerShape(14.dp),
                    ) { Text(stringResource(R.string.audio_stage_request)) }
                }
            }
            // 비어 있는 좌석에는 초대 후보 참가자 중에서 바로 초대할 수 있습니다.
            if (!isHost && seat.status == "empty" && canRequest && canManage) {
                // This block needs both `canManage` and `canRequest`. Under those same conditions
                // the Request button above also matches, so a manager sees the Request button and
                // the invite chips together.
                Text(
                    stringResource(R.string.audio_stage_invite_speaker),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // An empty candidate list shows a message instead of an empty `FlowRow`.
                if (inviteCandidates.isEmpty()) {
                    Text(
                        stringResource(R.string.audio_stage_no_invite_candidates),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // `FlowRow` wraps the chips onto further lines when they do not fit the row
                    // width, with 8dp gaps both ways.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Only the first 8 candidates, in list order, get a chip. Each chip passes
                        // its own `RoomParticipant` to `onInvite`. With a blank nickname the label
                        // is the part of `bareJid` before "@": "user@host" becomes "user", and
                        // "user" with no "@" stays "user". A null `bareJid` becomes an empty
                        // string through `orEmpty()`.
                        inviteCandidates.take(8).forEach { candidate ->
                            AssistChip(
                                onClick = { onInvite(candidate) },
                                label = { Text(candidate.nickname.ifBlank { candidate.bareJid.orEmpty().substringBefore("@") }) },
                                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                            )
                        }
                    }
                }
            }
        }
    }
}
