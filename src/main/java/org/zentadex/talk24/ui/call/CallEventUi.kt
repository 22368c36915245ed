/*
 * Turns a call-event chat message into a card. parseCallEventSummary reads the message body, a
 * ';'-separated list of key=value pairs, into a CallEventSummary. CallEventMessageCard caches that
 * parse per body and uses the summary's direction and status to pick the icon, accent colour and
 * title. It uses the duration to pick the subtitle, formatted by formatCallDuration. Missing or
 * non-numeric fields become empty strings or 0 instead of failing.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ChatMessage

// The body is a ';'-separated list of key=value pairs.
fun parseCallEventSummary(body: String): CallEventSummary {
    // Items with no '=' or a leading '=' (idx <= 0) are dropped. The value keeps everything after
    // the first '=', so "a=b=c" gives "a" to "b=c". With duplicate keys, toMap keeps the last one.
    val values = body.split(";").mapNotNull { item ->
        val idx = item.indexOf('=')
        if (idx <= 0) null else item.substring(0, idx) to item.substring(idx + 1)
    }.toMap()
    // Absent keys give "" for text fields, and absent or unparsable numbers give 0L, so the card
    // always gets a complete summary.
    return CallEventSummary(
        callId = values["call_id"].orEmpty(),
        direction = values["direction"].orEmpty(),
        status = values["status"].orEmpty(),
        startedAt = values["started_at"]?.toLongOrNull() ?: 0L,
        endedAt = values["ended_at"]?.toLongOrNull() ?: 0L,
        durationSeconds = values["duration"]?.toLongOrNull() ?: 0L,
    )
}

@Composable
fun CallEventMessageCard(
    message: ChatMessage,
    modifier: Modifier = Modifier,
) {
    // Keyed on the body, so the string is only re-parsed when the message text changes.
    val summary = remember(message.body) { parseCallEventSummary(message.body) }
    val isOutgoing = summary.direction == "outgoing"
    val isEnded = summary.status == "ended"
    // Only incoming calls count as missed here. Outgoing no_answer is handled by the separate
    // clause in the icon and colour checks.
    val isMissed = !isOutgoing && (summary.status == "missed" || summary.status == "no_answer")
    val icon = when {
        // Example: an outgoing "no_answer" and an incoming "missed" both get CallMissed. An
        // outgoing "ended" falls through to CallMade.
        isMissed || summary.status == "declined" || isOutgoing && summary.status == "no_answer" -> Icons.Default.CallMissed
        isOutgoing -> Icons.Default.CallMade
        else -> Icons.Default.CallReceived
    }
    val iconColor = when {
        // "ended" is checked first, so an ended call is green whatever its direction. The red and
        // blue branches only apply to other statuses.
        isEnded -> Color(0xFF22A06B)
        isMissed || summary.status == "declined" || isOutgoing && summary.status == "no_answer" -> Color(0xFFD64545)
        else -> Color(0xFF3B82F6)
    }
    // Order matters. "pending" is tested before anything else. An incoming "no_answer" sets
    // isMissed and so shows the missed title, while an outgoing "no_answer" reaches the no_answer
    // branch.
    val title = when {
        summary.status == "pending" && isOutgoing -> stringResource(id = R.string.call_event_outgoing)
        summary.status == "pending" -> stringResource(id = R.string.call_event_incoming)
        summary.status == "missed" || isMissed -> stringResource(id = R.string.call_event_missed)
        summary.status == "declined" -> stringResource(id = R.string.call_event_declined)
        summary.status == "no_answer" -> stringResource(id = R.string.call_event_no_answer)
        isOutgoing -> stringResource(id = R.string.call_event_outgoing_finished)
        else -> stringResource(id = R.string.call_event_incoming_finished)
    }
    val subtitle = when {
        // A duration appears only for ended calls with a positive value. An ended call with
        // duration 0, or a missing duration, shows the no-duration text.
        isEnded && summary.durationSeconds > 0 -> stringResource(
            id = R.string.call_event_duration,
            formatCallDuration(summary.durationSeconds)
        )
        else -> stringResource(id = R.string.call_event_no_duration)
    }
    // The timestamp is read as epoch milliseconds and formatted in the default locale. It is
    // cached until the timestamp changes.
    val date = remember(message.timestamp) {
        DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT
        ).format(Date(message.timestamp))
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isSentByMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp,
            tonalElevation = 2.dp,
            modifier = Modifier.fillMaxWidth(0.86f),
        ) {
            Row(
                modifier = Modifier
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                iconColor.copy(alpha = 0.16f),
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f),
                            )
                        )
                    )
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = CircleShape,
                    color = iconColor.copy(alpha = 0.16f),
                    modifier = Modifier.size(46.dp),
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = iconColor,
                        modifier = Modifier.padding(11.dp),
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = date,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(
                    imageVector = Icons.Default.Call,
                    contentDescription = null,
                    tint = iconColor,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

fun formatCallDuration(seconds: Long): String {
    // Negative input is clamped to 0, so it prints as "00:00".
    val safeSeconds = seconds.coerceAtLeast(0L)
    val hours = safeSeconds / 3600
    val minutes = (safeSeconds % 3600) / 60
    val remainingSeconds = safeSeconds % 60
    // Hours appear only when non-zero. 3725 seconds gives "1:02:05", and 65 gives "01:05". Minutes
    // are zero-padded only in the short form.
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, remainingSeconds)
    } else {
        "%02d:%02d".format(minutes, remainingSeconds)
    }
}
