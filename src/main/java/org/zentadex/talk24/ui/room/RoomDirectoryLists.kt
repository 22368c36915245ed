/*
 * Draws the room administration lists as Compose lazy columns; each list shows a centered
 * placeholder text when it has no entries. Rows keep no state of their own. Each button passes its
 * target to a callback from the caller: a JID, a participant, a visitor or a device id.
 * MembersList turns affiliates into RoomParticipant rows and hands the merged list to
 * ParticipantList, so both share one row layout. The helpers at the end map stored strings to
 * Smack presence values, format epoch seconds, and pick a display name that falls back to the
 * JID-derived username when the nickname looks machine-made.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.domain.room.RoomDeviceBanUi
import org.zentadex.talk24.model.RoomAffiliate
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.util.toUsername

/**
 * Lists room affiliates keyed by jid, so Compose needs each jid to appear only once in items. The
 * Remove button appears only when canEdit is true, and it passes the affiliate's jid unchanged to
 * onAction.
 */
@Composable
fun AffiliateList(
    items: List<RoomAffiliate>,
    emptyText: String,
    canEdit: Boolean = false,
    onAction: (String) -> Unit = {}
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // An empty list still emits one item, so the placeholder replaces the rows rather than
        // leaving a blank column.
        if (items.isEmpty()) {
            item {
                // fillParentMaxSize sizes the box to the LazyColumn viewport, which centers the
                // placeholder in the visible area instead of at the top.
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = emptyText,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            items(items, key = { it.jid }) { affiliate ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The avatar's nickname falls back to the raw jid when the affiliate has no
                    // nickname, so it always gets a non-null string.
                    UserAvatar(
                        avatar = null,
                        nickname = affiliate.nickname ?: affiliate.jid,
                        username = toUsername(affiliate.jid),
                        size = 42.dp,
                        showPresence = false
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        // The title and the "@" handle below both come from the same jid-derived
                        // name; the affiliate's nickname is not shown as text here.
                        val displayName = displayUserName(affiliate.jid)
                        Text(
                            text = displayName,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "@$displayName",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (canEdit) {
                        OutlinedButton(onClick = { onAction(affiliate.jid) }) {
                            Text("Remove")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists live room occupants. Kick and Ban share the canKick flag, while Ban device has its own
 * flag. All callbacks default to no-ops, so read-only callers can omit them.
 */
@Composable
fun ParticipantList(
    items: List<RoomParticipant>,
    emptyText: String,
    canKick: Boolean = false,
    canBanDevice: Boolean = false,
    onKick: (String) -> Unit = {},
    onBan: (String) -> Unit = {},
    onBanDevice: (RoomParticipant) -> Unit = {}
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (items.isEmpty()) {
            item {
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = emptyText,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // Compose needs each key to be unique, so two entries must never share both fullJid
            // and nickname. For example, "room@conf/alice" with nickname "alice" gives the key
            // "room@conf/alice-alice".
            items(items, key = { "${it.fullJid}-${it.nickname}" }) { participant ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(
                        avatar = null,
                        nickname = participant.nickname,
                        username = participant.nickname,
                        size = 38.dp,
                        showPresence = false
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        val displayName = safeParticipantDisplayName(participant)
                        Text(
                            text = displayName,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The subtitle joins role and affiliation, drops an affiliation of "none",
                        // and uses fullJid when nothing is left. For example, "moderator" and
                        // "owner" give "moderator · owner"; a null role with affiliation "none"
                        // gives the fullJid.
                        Text(
                            text = listOfNotNull(participant.role, participant.affiliation?.takeIf { it != "none" })
                                .joinToString(" · ")
                                .ifBlank { participant.fullJid },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // This line only appears when the real bare JID is known; anonymous
                        // occupants with a null bareJid get no JID line.
                        participant.bareJid?.let { realJid ->
                            Text(
                                text = "JID: ${displayUserName(realJid)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.outline,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // Kick targets the occupant's fullJid, the in-room address, while Ban below
                    // needs the bare JID.
                    if (canKick) {
                        OutlinedButton(onClick = { onKick(participant.fullJid) }) {
                            Text("Kick")
                        }
                    }
                    // Ban stays visible but disabled when bareJid is null. The click handler
                    // repeats the null check, so onBan never receives null.
                    if (canKick) {
                        val bareJid = participant.bareJid
                        TextButton(
                            enabled = bareJid != null,
                            onClick = { bareJid?.let(onBan) }
                        ) {
                            Text("Ban")
                        }
                    }
                    // This button hands over the whole participant, not a JID, so the callback can
                    // read whichever device details it needs.
                    if (canBanDevice) {
                        TextButton(onClick = { onBanDevice(participant) }) {
                            Text("Ban device")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the members tab from live occupants plus stored member affiliations, then reuses
 * ParticipantList, so the same kick and ban rules apply to both kinds of row.
 */
@Composable
fun MembersList(
    affiliatedMembers: List<RoomAffiliate>,
    participants: List<RoomParticipant>,
    emptyText: String,
    canKick: Boolean,
    canBanDevice: Boolean,
    onKick: (String) -> Unit,
    onBan: (String) -> Unit,
    onBanDevice: (RoomParticipant) -> Unit
) {
    // The filter keeps occupants that are members by affiliation or participants by role. An owner
    // or admin present as moderator therefore falls out of this tab.
    val participantMembers = participants.filter { it.affiliation == "member" || it.role == "participant" }
    // Each affiliate becomes a synthetic occupant whose fullJid and bareJid are both the bare jid.
    // Kick on such a row therefore passes a bare JID. Its fixed role and affiliation make the
    // subtitle read "participant · member".
    val affiliatedParticipants = affiliatedMembers.map {
        RoomParticipant(
            nickname = it.nickname ?: toUsername(it.jid),
            fullJid = it.jid,
            bareJid = it.jid,
            role = "participant",
            affiliation = "member"
        )
    }
    // Live participants come first, so when a synthesized affiliate entry shares the same key
    // (bareJid, else fullJid), distinctBy keeps the live entry and drops the affiliate one.
    val items = (participantMembers + affiliatedParticipants).distinctBy { it.bareJid ?: it.fullJid }
    ParticipantList(
        items = items,
        emptyText = emptyText,
        canKick = canKick,
        canBanDevice = canBanDevice,
        onKick = onKick,
        onBan = onBan,
        onBanDevice = onBanDevice
    )
}

/**
 * Shows recent visitors under a header row. canBanDevice defaults to the value of canInvite, so a
 * caller that passes only canInvite controls both buttons.
 */
@Composable
fun RecentVisitorsList(
    items: List<RecentRoomVisitorUi>,
    emptyText: String,
    canInvite: Boolean,
    canBanDevice: Boolean = canInvite,
    onRefresh: () -> Unit,
    onInvite: (RecentRoomVisitorUi) -> Unit,
    onInviteAll: () -> Unit,
    onBanDevice: (RecentRoomVisitorUi) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header is always the first item, even when the list is empty, so Refresh can always
        // be reached.
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(onClick = onRefresh, modifier = Modifier.weight(1f)) {
                    Text("Refresh")
                }
                // Invite all is disabled on an empty list, so onInviteAll never fires when there
                // is nobody to invite.
                Button(
                    enabled = items.isNotEmpty(),
                    onClick = onInviteAll,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Invite all")
                }
            }
        }
        // The placeholder is added after the header, so an empty list shows the buttons followed
        // by the message.
        if (items.isEmpty()) {
            item {
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = emptyText,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // The key combines bareJid, deviceId and lastSeen. One account seen from two devices,
            // or at two different times, therefore gives separate rows.
            items(items, key = { "${it.bareJid}:${it.deviceId}:${it.lastSeen}" }) { visitor ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(
                        avatar = null,
                        nickname = visitor.nickname,
                        username = visitor.nickname,
                        size = 38.dp,
                        showPresence = false
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        // The title uses the cleaned name, but the avatar above still receives the
                        // raw nickname.
                        val displayName = cleanVisitorDisplayName(visitor)
                        Text(
                            text = displayName,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "last seen ${compactDateTime(visitor.lastSeen)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Invite depends on canInvite, Ban device on canBanDevice (the paid device-ban
                    // tool), which follows canInvite unless it is given.
                    OutlinedButton(enabled = canInvite, onClick = { onInvite(visitor) }) {
                        Text("Invite")
                    }
                    TextButton(enabled = canBanDevice, onClick = { onBanDevice(visitor) }) {
                        Text("Ban device")
                    }
                }
            }
        }
    }
}

/**
 * Lists device bans with a Refresh header. Unban passes only the deviceId, which is also the row
 * key, so each device can be listed at most once.
 */
@Composable
fun RoomDeviceBansList(
    items: List<RoomDeviceBanUi>,
    emptyText: String,
    onRefresh: () -> Unit,
    onRemove: (String) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
                Text("Refresh")
            }
        }
        if (items.isEmpty()) {
            item {
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = emptyText,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            items(items, key = { it.deviceId }) { ban ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank target nickname falls back to the device id, so the title is
                        // never empty.
                        Text(
                            text = ban.targetNick.ifBlank { ban.deviceId },
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "${ban.deviceId} · ${compactDateTime(ban.createdAt)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    TextButton(onClick = { onRemove(ban.deviceId) }) {
                        Text("Unban")
                    }
                }
            }
        }
    }
}

/**
 * Matching ignores case, so "Available" maps to available. Any other value, including null or
 * "error", gives null instead of throwing.
 */
internal fun String?.toPresenceType(): Presence.Type? = when (this?.lowercase()) {
    "available" -> Presence.Type.available
    "unavailable" -> Presence.Type.unavailable
    else -> null
}

/**
 * Enum valueOf matches the exact constant name and is case-sensitive, so "away" matches but "Away"
 * does not. The IllegalArgumentException thrown for an unknown name is caught here and becomes
 * null.
 */
internal fun String.toPresenceMode(): Presence.Mode? = runCatching {
    Presence.Mode.valueOf(this)
}.getOrNull()

/**
 * The input is in seconds and Date expects milliseconds, so the value is multiplied by 1000. For
 * example, 60 becomes 60000 ms, one minute after the epoch. The text uses the default locale's
 * short date and time style.
 */
internal fun compactDateTime(epochSeconds: Long): String {
    // Zero or negative values stand for "no time recorded" and show as "-" instead of a 1970 date.
    if (epochSeconds <= 0L) return "-"
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        .format(Date(epochSeconds * 1000L))
}

/**
 * A trimmed nickname counts as machine-made if it starts with "t24a." (any case), contains the
 * visitor's deviceId between dots, or is longer than 32 characters. For example, with deviceId
 * "abc", the nickname "x.abc.y" is rejected.
 */
internal fun cleanVisitorDisplayName(visitor: RecentRoomVisitorUi): String {
    val nickname = visitor.nickname.trim()
    val looksInternal = nickname.startsWith("t24a.", ignoreCase = true) ||
        nickname.contains(".${visitor.deviceId}.", ignoreCase = true) ||
        nickname.length > 32
    // A blank or machine-made nickname is replaced by the username derived from bareJid. A
    // 33-character nickname, for instance, always takes this fallback.
    return nickname.takeUnless { it.isBlank() || looksInternal } ?: toUsername(visitor.bareJid)
}

/**
 * The same idea as cleanVisitorDisplayName, but for occupants it checks the JID resource instead
 * of a device id.
 */
internal fun safeParticipantDisplayName(participant: RoomParticipant): String {
    val nickname = participant.nickname.trim()
    // The resource is everything after the first "/". For example, "room@conf/t24a.x" gives
    // "t24a.x", which marks the nickname as internal. A fullJid with no "/" gives an empty
    // resource.
    val resource = participant.fullJid.substringAfter("/", "")
    val looksInternal = nickname.startsWith("t24a.", ignoreCase = true) ||
        resource.startsWith("t24a.", ignoreCase = true) ||
        nickname.length > 32
    // The fallback prefers bareJid and uses fullJid only for anonymous occupants whose real JID is
    // unknown.
    return nickname.takeUnless { it.isBlank() || looksInternal }
        ?: toUsername(participant.bareJid ?: participant.fullJid)
}

/**
 * Public wrapper around toUsername that the list rows use for every jid they display.
 */
fun displayUserName(jid: String): String = toUsername(jid)
