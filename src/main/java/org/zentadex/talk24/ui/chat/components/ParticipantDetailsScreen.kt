/*
 * Shows the details of one room occupant: the occupant is looked up in the room directory flow by
 * full or bare JID, and the screen adds an avatar, a vCard bio, a level and tier, presence
 * information and moderation actions. The collected directory drives everything else: the matched
 * participant gives the display name, the hats-based prestige and the role colour and icon, and
 * these all feed the hero, presence and action panels. Avatar, bio and remote level load
 * asynchronously and leave their sections empty until they arrive. The ad-hoc level lookup runs
 * only when the hats give no level. Moderation calls run on a coroutine scope tied to this
 * composition.
 */
package org.zentadex.talk24.ui.chat.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.AdsClick
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.components.SoftDetailsPanel
import org.zentadex.talk24.ui.components.UserDetailsHero
import org.zentadex.talk24.ui.level.parsePrestigeFromHats
import org.zentadex.talk24.util.toUsername
import kotlinx.coroutines.launch

/**
 * Renders before any data arrives. When no occupant matches jid, participant is null, the name
 * falls back to toUsername(jid), the admin tools are hidden and the chat button does nothing.
 */
@Composable
fun ParticipantDetailsScreen(
    jid: String,
    roomJid: String,
    xmppManager: XmppManager,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit
) {
    // Collect room directory flow for reactive updates
    val directory by xmppManager.getRoomDirectoryFlow(roomJid).collectAsStateWithLifecycle(RoomDirectory())
    // Find participant (or visitor) matching the JID (full or bare)
    val participant = remember(directory, jid) {
        // Participants are searched before visitors, and the first match wins. Comparing both
        // fullJid and bareJid case-insensitively lets callers pass either form, so a bare JID
        // picks the first occupant listed under that account.
        directory.participants.find {
            it.fullJid.equals(jid, ignoreCase = true) || it.bareJid.equals(jid, ignoreCase = true)
        } ?: directory.visitors.find {
            it.fullJid.equals(jid, ignoreCase = true) || it.bareJid.equals(jid, ignoreCase = true)
        }
    }

    // Keyed only on jid, so the load restarts when jid changes. The value stays null until
    // getAvatar returns, and the hero is shown without avatar bytes until then.
    val avatarBytes by produceState<ByteArray?>(initialValue = null, jid) {
        value = xmppManager.getAvatar(jid)
    }

    // The bio starts empty and is filled by the effect below. A missing vCard or a missing DESC
    // field leaves it empty, which hides the bio block.
    var bio by remember { mutableStateOf("") }
    LaunchedEffect(jid) {
        val vCard = xmppManager.getVCard(jid)
        bio = vCard?.getField("DESC") ?: ""
    }

    val context = LocalContext.current
    val canManageRoom = directory.canManageRoom
    val coroutineScope = rememberCoroutineScope()
    // A null participant and a nickname rejected by safeParticipantName both end up as a username
    // derived from a JID.
    val participantName = participant?.let {
        safeParticipantName(it.nickname, it.fullJid, it.bareJid)
    } ?: toUsername(jid)
    // Recomputed only when the participant's hats change; first is the level and second is the
    // tier read from the hats.
    val localPrestige = remember(participant?.hats) {
        parsePrestigeFromHats(participant?.hats.orEmpty())
    }
    // Restarts when the bare JID or the local level changes. If the hats already give a level, the
    // value is reset to null and no command is sent, so a stale remote result cannot outlive a
    // local one.
    val fetchedPrestige = produceState<ParticipantDetailsLevelInfo?>(
        initialValue = null,
        participant?.bareJid,
        localPrestige.first
    ) {
        if (localPrestige.first != null) {
            value = null
            return@produceState
        }

        val bareJid = participant?.bareJid ?: jid.substringBefore("/")
        val domain = bareJid.substringAfter("@", "")
        if (domain.isBlank()) return@produceState

        // Any exception from the ad-hoc command or the parser becomes null, so a failed lookup
        // just leaves the level unknown.
        value = runCatching {
            parseParticipantDetailsLevelInfo(
                xmppManager.executeAdHocCommand(domain, "talk24-store/level-status", mapOf("user" to listOf(bareJid)))
            )
        }.getOrNull()
    }.value
    // Level and tier are resolved separately, and local values win. When the hats give a tier but
    // no level, the level can come from the server while the tier stays local.
    val participantLevel = localPrestige.first ?: fetchedPrestige?.level
    val participantTier = localPrestige.second ?: fetchedPrestige?.tier

    // Only the exact lowercase affiliations owner, admin and member get a fixed colour and icon.
    // Anything else, including a null participant, uses the theme primary colour and the Person
    // icon.
    val roleColor = when (participant?.affiliation) {
        "owner" -> Color(0xFFFFD600)
        "admin" -> Color(0xFF2196F3)
        "member" -> Color(0xFF4CAF50)
        else -> MaterialTheme.colorScheme.primary
    }
    val roleIcon = when (participant?.affiliation) {
        "owner" -> Icons.Default.Stars
        "admin" -> Icons.Default.Shield
        "member" -> Icons.Default.Verified
        else -> Icons.Default.Person
    }

    // The Scaffold and top bar are transparent so the gradient box drawn behind the list shows
    // through. The bar has an empty title and only a back button.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Declared first inside the outer Box, so it is painted underneath the LazyColumn.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f),
                                MaterialTheme.colorScheme.surface
                            )
                        )
                    )
            )

            // The Scaffold paddingValues keep the first item below the top bar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    // In the hero, only presenceType "available" counts as online. presenceMode
                    // must match a Presence.Mode constant name exactly, because valueOf throws
                    // otherwise, and runCatching then turns that into no mode. Tapping the hero
                    // copies the username only when a bare JID is known; otherwise the tap does
                    // nothing.
                    Spacer(Modifier.height(24.dp))
                    
                    // Hero Section
                    UserDetailsHero(
                        displayName = participantName,
                        username = toUsername(participant?.bareJid ?: jid),
                        avatar = avatarBytes,
                        type = if (participant?.presenceType == "available") Presence.Type.available else Presence.Type.unavailable,
                        mode = participant?.presenceMode?.let { runCatching { Presence.Mode.valueOf(it) }.getOrNull() },
                        level = participantLevel,
                        tier = participantTier,
                        modifier = Modifier.fillMaxWidth(),
                        status = participant?.affiliation?.uppercase(),
                        icon = roleIcon,
                        accent = roleColor,
                        onClick = {
                            participant?.bareJid?.let { bare ->
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The clipboard gets the short username from toUsername, not the
                                // full JID.
                                clipboard.setPrimaryClip(ClipData.newPlainText("username", toUsername(bare)))
                                // The toast confirms the copy and is shown only on this path.
                                Toast.makeText(context, context.getString(R.string.copy_to_clipboard_success), Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }

                item {
                    Spacer(Modifier.height(20.dp))
                    SoftDetailsPanel(
                        title = stringResource(R.string.presence_info_title),
                        icon = Icons.Default.Info
                    ) {
                        Column {
                            // The status label resource is formatted with an empty argument.
                            // Online/offline uses the same exact "available" test as the hero.
                            InfoRow(
                                stringResource(R.string.status_label, ""),
                                if (participant?.presenceType == "available") {
                                    stringResource(R.string.online_status)
                                } else {
                                    stringResource(R.string.offline_status)
                                }
                            )

                            // A null participant makes the expression null, and isNullOrBlank is
                            // true for null, so the status block is skipped as well.
                            if (!participant?.statusText.isNullOrBlank()) {
                                Spacer(Modifier.height(12.dp))
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(16.dp),
                                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                                ) {
                                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Default.ChatBubble, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                                        Spacer(Modifier.width(12.dp))
                                        // Reached only when statusText is non-blank, which also
                                        // means participant is non-null here.
                                        Text(
                                            participant.statusText,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                    }
                                }
                            }

                            // Depends on the vCard effect, so the bio appears later than the rest
                            // of the panel.
                            if (bio.isNotBlank()) {
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    stringResource(R.string.bio_label),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Text(
                                    bio,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }

                item {
                    Spacer(Modifier.height(20.dp))
                    SoftDetailsPanel(
                        title = stringResource(R.string.actions_title),
                        icon = Icons.Default.AdsClick
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Opens a chat with the occupant's full JID and passes false as the
                            // second argument. It does nothing when no participant matched.
                            ActionButton(
                                text = stringResource(R.string.join_chat_now),
                                icon = Icons.AutoMirrored.Filled.Message,
                                onClick = { participant?.fullJid?.let { onChatClick(it, false) } }
                            )

                            // Requires both the directory's canManageRoom flag and a matched
                            // participant. That is what lets the actions below use participant
                            // without null checks.
                            if (canManageRoom && participant != null) {
                                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color.White.copy(alpha = 0.1f))
                                Text(
                                    stringResource(R.string.room_admin_tools_title), 
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                // Kick addresses the occupant by room nickname. The screen sees
                                // any result only through the directory flow it collects.
                                ActionButton(text = stringResource(R.string.kick_button), icon = Icons.Default.Gavel, color = MaterialTheme.colorScheme.error, onClick = { coroutineScope.launch { xmppManager.kickParticipant(roomJid, participant.nickname) } })
                                // Ban works on the bare JID, so the button is hidden when there is
                                // none. The lambda reads bareJid again at click time.
                                if (participant.bareJid != null) {
                                    ActionButton(text = stringResource(R.string.ban_button), icon = Icons.Default.Block, color = MaterialTheme.colorScheme.error, onClick = { coroutineScope.launch { participant.bareJid?.let { xmppManager.banUser(roomJid, it) } } })
                                }
                                // Any role other than "visitor" gets a mute button that revokes
                                // voice. Visitors get an unmute button that grants it.
                                if (participant.role != "visitor") {
                                    ActionButton(text = stringResource(R.string.mute_button), icon = Icons.Default.MicOff, onClick = { coroutineScope.launch { xmppManager.revokeVoice(roomJid, participant.nickname) } })
                                } else {
                                    ActionButton(text = stringResource(R.string.unmute_button), icon = Icons.Default.Mic, onClick = { coroutineScope.launch { xmppManager.grantVoice(roomJid, participant.nickname) } })
                                }
                            }
                        }
                    }
                }

                // Trailing space so the last panel does not end flush with the bottom of the list.
                item {
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }
}

/**
 * Falls back to a JID-based username when the trimmed nickname is blank, or looks technical:
 * either the nickname or the resource after the first "/" starts with "t24a." ignoring case, or
 * the nickname is longer than 32 characters. E.g. nickname "Bob" with fullJid "room@conf/t24a.x1"
 * returns toUsername(bareJid ?: fullJid), while "Bob" with resource "Bob" returns "Bob".
 */
private fun safeParticipantName(nickname: String, fullJid: String, bareJid: String?): String {
    val trimmedNickname = nickname.trim()
    val trimmedResource = fullJid.substringAfter("/", "")
    val looksTechnical =
        trimmedNickname.startsWith("t24a.", ignoreCase = true) ||
            trimmedResource.startsWith("t24a.", ignoreCase = true) ||
            trimmedNickname.length > 32

    return if (trimmedNickname.isBlank() || looksTechnical) {
        toUsername(bareJid ?: fullJid)
    } else {
        trimmedNickname
    }
}

/**
 * Card with a 20dp padded column: an icon and title header in the primary colour, a 16dp gap, then
 * the caller's content.
 */
@Composable
private fun InfoCard(title: String, vector: ImageVector, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
    ) {
        Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(vector, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text(title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleSmall)
            }
            Spacer(Modifier.height(16.dp))
            content()
        }
    }
}

/**
 * SpaceBetween pushes the muted label to the start and the bold value to the end of a full-width
 * row.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Turns the level-status command's result form into level and tier. A null form, null field list,
 * missing level or non-numeric level gives null, so the caller treats the level as unknown.
 */
private fun parseParticipantDetailsLevelInfo(form: DataForm?): ParticipantDetailsLevelInfo? {
    if (form == null) return null
    val fields = form.fields ?: return null

    // First value of the field with the given name, if any
    fun value(fieldName: String): String? {
        // Picks the first field with a matching name and takes its first value as text. A
        // fieldName accessor that throws counts as no match instead of aborting the parse.
        return fields.firstOrNull { field ->
            runCatching { field.fieldName }.getOrNull() == fieldName
        }?.values?.firstOrNull()?.toString()
    }

    // The level is clamped to at least 1, e.g. "0" or "-3" become 1, while "abc" rejects the whole
    // result.
    val levelValue = value("level")?.toIntOrNull()?.coerceAtLeast(1) ?: return null
    // A missing or blank tier defaults to "bronze".
    val tierValue = value("tier")?.takeIf { it.isNotBlank() } ?: "bronze"
    return ParticipantDetailsLevelInfo(level = levelValue, tier = tierValue)
}

/**
 * One accent colour drives the whole button: 10% alpha fill, 20% alpha border, and the icon and
 * text at full strength. Kick and ban pass the error colour, and the other buttons use the primary
 * default.
 */
@Composable
private fun ActionButton(text: String, icon: ImageVector, color: Color = MaterialTheme.colorScheme.primary, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = color.copy(alpha = 0.1f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.2f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = color)
            Spacer(Modifier.width(12.dp))
            Text(text, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
