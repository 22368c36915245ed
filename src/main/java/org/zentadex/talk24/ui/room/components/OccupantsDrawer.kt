/*
 * Renders the side drawer that lists a chat room's occupants from a RoomDirectory, grouped into
 * owners, admins, members and visitors and narrowed by a search box. OccupantsDrawerContent
 * filters and sorts the directory lists, then hands each occupant to ParticipantItem.
 * ParticipantItem draws one card, loads that occupant's level and avatar in the background, and
 * opens a per-occupant menu. ManagementMenuItems adds moderation and affiliation actions to that
 * menu when the directory says the current user can manage the room. Actions leave these
 * composables through the callbacks passed in or through ChatViewModel methods; the only state
 * held here is the search text and, per card, the menu flag and loaded values.
 */
package org.zentadex.talk24.ui.room.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.ui.components.StatusIndicator
import org.zentadex.talk24.ui.level.PrestigeBadge
import org.zentadex.talk24.ui.level.parsePrestigeFromHats
import org.zentadex.talk24.util.XmppExtensions
import org.zentadex.talk24.util.toUsername

/**
 * Top-level drawer body. It reads the directory as given on each recomposition, and a new
 * directory reruns the filters below. The click callbacks are not used at this level; they are
 * handed unchanged to every row.
 */
@Composable
fun OccupantsDrawerContent(
    directory: RoomDirectory,
    viewModel: ChatViewModel,
    onChatClick: (String, Boolean) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit = {},
    onManageParticipant: (RoomParticipant) -> Unit = {},
) {
    // Plain remember, so the query lasts only while this composable stays in composition. An empty
    // query matches every nickname, because contains with an empty string is always true.
    var searchQuery by remember { mutableStateOf("") }

    // Each filtered list is recomputed only when its source list or the query changes. Matching is
    // a case-insensitive substring test on the nickname, and sorting uses the lowercased nickname.
    // For example, with query "an" the nicknames "Dana", "ANNA" and "bob" give [ANNA, Dana].
    val filteredOwners = remember(directory.participants, searchQuery) {
        directory.participants.filter { it.affiliation == "owner" && it.nickname.contains(searchQuery, ignoreCase = true) }.sortedBy { it.nickname.lowercase() }
    }
    val filteredAdmins = remember(directory.participants, searchQuery) {
        directory.participants.filter { it.affiliation == "admin" && it.nickname.contains(searchQuery, ignoreCase = true) }.sortedBy { it.nickname.lowercase() }
    }
    // Members are participants whose affiliation is neither owner nor admin, including any other
    // affiliation value, minus those whose role is visitor. Owners and admins are not filtered by
    // role, so an owner with the visitor role still shows under owners. The visitors section reads
    // directory.visitors only, so a non-admin participant with the visitor role shows in no
    // section unless that list also holds it.
    val filteredMembers = remember(directory.participants, searchQuery) {
        directory.participants.filter { it.affiliation !in setOf("owner", "admin") && it.role != "visitor" && it.nickname.contains(searchQuery, ignoreCase = true) }.sortedBy { it.nickname.lowercase() }
    }
    // Keyed on directory.visitors rather than participants, since that is this section's only
    // source.
    val filteredVisitors = remember(directory.visitors, searchQuery) {
        directory.visitors.filter { it.nickname.contains(searchQuery, ignoreCase = true) }.sortedBy { it.nickname.lowercase() }
    }

    // Section titles are resolved here, in composable scope, because the LazyColumn builder below
    // is not a composable context and cannot call stringResource.
    val ownersTab = stringResource(R.string.owners_tab)
    val adminsTab = stringResource(R.string.admins_tab)
    val membersTab = stringResource(R.string.members_tab)
    val visitorsTab = stringResource(R.string.visitors_tab)

    // Background comes before the status-bar inset padding, so the gradient runs under the status
    // bar while the header and list start below it.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))))
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
                    Box(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(
                            text = stringResource(R.string.online_occupants_title),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Black,
                            color = MaterialTheme.colorScheme.primary,
                        )

                        // Only asks the view model to refresh. The list here changes only when a
                        // new directory is passed into this composable.
                        IconButton(
                            onClick = { viewModel.refreshRoomDirectory() },
                            modifier = Modifier.align(Alignment.CenterEnd),
                        ) {
                            Icon(Icons.Filled.Refresh, null, tint = MaterialTheme.colorScheme.primary)
                        }
                    }

                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
                        textStyle = MaterialTheme.typography.bodySmall,
                        placeholder = { Text(stringResource(R.string.search_occupants_placeholder), style = MaterialTheme.typography.labelSmall) },
                        leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(18.dp)) },
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                            unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                            focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                            unfocusedBorderColor = Color.Transparent,
                        ),
                    )
                    Spacer(Modifier.height(12.dp))

                    // The empty check uses the unfiltered lists. A search that matches nobody
                    // therefore shows an empty list, not the spinner; the spinner shows only while
                    // both directory lists are empty.
                    if (directory.participants.isEmpty() && directory.visitors.isEmpty()) {
                        // weight(1f) makes the box take the height left under the search field, so
                        // the spinner is centred in the drawer body.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(Modifier.size(24.dp))
                                Spacer(Modifier.height(8.dp))
                                Text(stringResource(R.string.discovering_commands), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    } else {
                        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
                            // Local helper that emits one section into the LazyListScope: a title
                            // item, one item per occupant, then a trailing spacer. An empty list
                            // emits nothing, so a section with no matches disappears together with
                            // its header.
                            fun occupantsSection(title: String, list: List<RoomParticipant>) {
                                if (list.isNotEmpty()) {
                                    // The key is built from the resolved title, so the four title
                                    // strings must differ for the item keys to stay unique.
                                    item(key = "title_$title") {
                                        Surface(
                                            modifier = Modifier
                                                .padding(vertical = 8.dp)
                                                .padding(end = 32.dp),
                                            shape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp),
                                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                        ) {
                                            // The count is the size of the filtered list. For
                                            // example, three admins matching the query show the
                                            // admins title followed by "(3)".
                                            Text(
                                                text = "$title (${list.size})",
                                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                                color = MaterialTheme.colorScheme.primary,
                                                style = MaterialTheme.typography.labelLarge,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }
                                    }
                                    // Rows are keyed by fullJid, so each row's remembered menu
                                    // flag and loaded level follow the occupant when the list
                                    // reorders or is filtered, rather than staying with a
                                    // position.
                                    items(list.size, key = { list[it].fullJid }) { i ->
                                        ParticipantItem(
                                            participant = list[i],
                                            directory = directory,
                                            model = viewModel,
                                            onChatClick = onChatClick,
                                            onParticipantDetails = onParticipantDetails,
                                            onOpenAdminCommands = onOpenAdminCommands,
                                            onManageParticipant = onManageParticipant,
                                        )
                                    }
                                    item { Spacer(Modifier.height(8.dp)) }
                                }
                            }

                            // Sections are emitted in this fixed order, owners first and visitors
                            // last, whatever order the directory holds.
                            occupantsSection(ownersTab, filteredOwners)
                            occupantsSection(adminsTab, filteredAdmins)
                            occupantsSection(membersTab, filteredMembers)
                            occupantsSection(visitorsTab, filteredVisitors)
                        }
                    }
    }
}

/**
 * One occupant card: avatar, name with affiliation icon, level badge and presence dot, status
 * text, username and up to two hats, plus a menu. A tap opens details. A long press or the
 * trailing button opens the menu.
 */
@Composable
private fun ParticipantItem(
    participant: RoomParticipant,
    directory: RoomDirectory,
    model: ChatViewModel,
    onChatClick: (String, Boolean) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onManageParticipant: (RoomParticipant) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // These flags describe the current user's standing in the room, not the occupant shown.
    // isFullAdmin gates the manage item and the moderation items. isOwner is passed down for
    // owner-only actions.
    val isFullAdmin = directory.canManageRoom
    val isOwner = directory.currentUserAffiliation == "owner"
    // Private chat is hidden when any discovered service string contains the private-chat-disabled
    // marker.
    val isPrivateChatDisabled = directory.discoveredServices.any { it.contains("private-chat-disabled") }

    // Level Info
    val hatLevel = remember(participant.hats) { parsePrestigeFromHats(participant.hats) }
    // Seeds the level state with any stored entry for this bare JID, so a level loaded before
    // shows on the first frame without waiting for the producer. The seed is null for occupants
    // without a bare JID.
    val cachedLevel = remember(participant.bareJid) { participant.bareJid?.let { ParticipantLevelMemory.get(it) } }
    // The producer restarts when the bare JID or the level read from hats changes. The checks run
    // in order. First, a level from hats wins and clears this value, since displayLevel prefers
    // it. Next comes a stored entry. Last is an ad hoc command sent to the JID's domain. A failure
    // in the command or in parsing becomes null through runCatching and leaves the current value
    // as it was.
    val levelInfo by produceState(initialValue = cachedLevel, key1 = participant.bareJid, key2 = hatLevel.first) {
        if (hatLevel.first != null) {
            value = null
            return@produceState
        }
        val bareJid = participant.bareJid ?: return@produceState
        ParticipantLevelMemory.get(bareJid)?.let { value = it; return@produceState }
        // substringAfter with an empty default returns "" when there is no @, and ifBlank then
        // ends the producer. For name@host the command goes to host.
        val domain = bareJid.substringAfter("@", "").ifBlank { return@produceState }
        val fields = mapOf("user" to listOf(bareJid))
        val next = runCatching {
            val dataForm = model.xmppManager.executeAdHocCommand(domain, "talk24-store/level-status", fields)
            parseParticipantLevelInfo(dataForm)
        }.getOrNull()
        // Only a successful result is stored. A failed lookup is therefore tried again the next
        // time the producer starts for this JID.
        if (next != null) {
            ParticipantLevelMemory.put(bareJid, next)
            value = next
        }
    }
    // Avatar bytes are loaded once per bare JID. The value stays null while loading, when there is
    // no bare JID, and when getAvatar returns null.
    val avatar by produceState<ByteArray?>(null, participant.bareJid) {
        value = participant.bareJid?.let { model.xmppManager.getAvatar(it) }
    }

    // Each field falls back on its own, hats first. When hats give a level, the producer has
    // cleared levelInfo, so the tier then comes only from hats. When hats give no level, the level
    // comes from the loaded info, and so does the tier unless hats supply one.
    val displayLevel = hatLevel.first ?: levelInfo?.level
    val displayTier = hatLevel.second ?: levelInfo?.tier

    // A tap passes the bare JID, or the full JID when there is none, together with the view
    // model's contactJid. A long press sets the same flag as the trailing button, so both open one
    // menu.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .combinedClickable(
                onClick = { onParticipantDetails(participant.bareJid ?: participant.fullJid, model.contactJid) },
                onLongClick = { expanded = true },
            ),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f),
        border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarImage(avatar, participant.nickname, Modifier.padding(end = 12.dp), size = 44.dp)
            
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Affiliation picks an icon and a fixed color. Any other value gets the pair
                    // (null, null) and no icon, so affColor is non-null whenever affIcon is.
                    val (affIcon, affColor) = when(participant.affiliation) {
                        "owner" -> Icons.Filled.Stars to Color(0xFFFFD600)
                        "admin" -> Icons.Filled.Shield to Color(0xFF2197F3)
                        "member" -> Icons.Filled.Verified to Color(0xFF4CAF50)
                        else -> null to null
                    }
                    affIcon?.let { Icon(it, null, Modifier.size(14.dp), affColor!!); Spacer(Modifier.width(4.dp)) }

                    // The name comes from safeParticipantName, not the raw nickname. Visitors are
                    // drawn in the dimmer variant color.
                    Text(
                        text = participant.safeParticipantName(),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (participant.role == "visitor") MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge shows only when a level is known from hats or from the loaded
                    // info. Its tier may still be null.
                    if (displayLevel != null) {
                        Spacer(Modifier.width(6.dp))
                        PrestigeBadge(level = displayLevel, tier = displayTier)
                    }
                    // The dot is drawn only for presence type available. presenceMode is matched
                    // to Smack's Presence.Mode by enum name, and a null mode is read as available.
                    // A name that matches no constant makes valueOf throw, and runCatching turns
                    // that into a null mode.
                    if (participant.presenceType == "available") {
                        Spacer(Modifier.width(6.dp))
                        val mode = runCatching { Presence.Mode.valueOf(participant.presenceMode ?: "available") }.getOrNull()
                        StatusIndicator(Presence.Type.available, mode, size = 10.dp)
                    }
                }

                if (!participant.statusText.isNullOrBlank()) {
                    Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.ChatBubble, null, Modifier.size(10.dp), MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = participant.statusText,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // The username line shows only for occupants with a bare JID.
                participant.bareJid?.let { jid ->
                    Text(
                        text = jid.toUsername(),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // At most two hats are shown, because of take(2). Each chip is tinted with the
                // color getHatColor returns for that hat.
                if (participant.hats.isNotEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        participant.hats.take(2).forEach { hat ->
                            val hatColor = XmppExtensions.getHatColor(hat)
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = hatColor.copy(alpha = 0.1f),
                                border = androidx.compose.foundation.BorderStroke(0.5.dp, hatColor.copy(alpha = 0.2f)),
                            ) {
                                Text(
                                    text = hat,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = hatColor,
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.Black,
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                )
                            }
                        }
                    }
                }
            }

            // This button sets the same expanded flag as the long press.
            IconButton(onClick = { expanded = true }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.MoreVert, null, Modifier.size(16.dp), MaterialTheme.colorScheme.primary)
            }

            // The items are built each time the menu shows. Details and mention always appear.
            // Private chat appears unless disabled. Copy username appears only with a bare JID,
            // and manage and moderation only for room managers. Every item clears expanded before
            // acting.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.participant_details_menu)) },
                    onClick = { expanded = false; onParticipantDetails(participant.bareJid ?: participant.fullJid, model.contactJid) },
                    leadingIcon = { Icon(Icons.Filled.Info, null) }
                )
                // Private chat opens with the full JID and false, never the bare JID.
                if (!isPrivateChatDisabled) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.private_chat_menu)) },
                        onClick = { expanded = false; onChatClick(participant.fullJid, false) },
                        leadingIcon = { Icon(Icons.Filled.ChatBubble, null) }
                    )
                }
                if (isFullAdmin) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.manage_occupant_menu)) },
                        onClick = { expanded = false; onManageParticipant(participant) },
                        leadingIcon = { Icon(Icons.Filled.Settings, null) }
                    )
                }
                if (participant.bareJid != null) {
                    // The context is read during composition so the click lambda, which runs
                    // outside composition, can reach the clipboard and show the toast.
                    val context = LocalContext.current
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.copy_username_menu)) },
                        onClick = {
                            expanded = false
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("username", participant.bareJid.toUsername()))
                            Toast.makeText(context, context.getString(R.string.copy_to_clipboard_success), Toast.LENGTH_SHORT).show()
                        },
                        leadingIcon = { Icon(Icons.Filled.ContentCopy, null) }
                    )
                }
                // Mention passes the room nickname to the view model, not a JID.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.mention_menu)) },
                    onClick = { expanded = false; model.onNicknameMention(participant.nickname) },
                    leadingIcon = { Icon(Icons.Filled.AlternateEmail, null) }
                )
                if (isFullAdmin) {
                    HorizontalDivider()
                    // The close callback is passed in because ManagementMenuItems cannot reach
                    // this card's expanded state.
                    ManagementMenuItems(participant, model, isOwner, directory.primaryOwnerJid) { expanded = false }
                }
            }
        }
    }
}

/**
 * Falls back to the username form of the bare JID, or of the full JID, when the trimmed nickname
 * is blank or looks like a raw JID. It looks raw when the nickname or the resource starts with
 * t24a. in any case, or when the nickname is over 32 characters. For a full JID room@host/t24a.x
 * the resource is t24a.x, so the JID form is used even if the nickname looks normal. A full JID
 * with no slash gives an empty resource. Otherwise the trimmed nickname is returned.
 */
private fun RoomParticipant.safeParticipantName(): String {
    val nickname = nickname.trim()
    val resource = fullJid.substringAfter("/", "")
    val looksLikeRawJid = nickname.startsWith("t24a.", ignoreCase = true) ||
        resource.startsWith("t24a.", ignoreCase = true) ||
        nickname.length > 32
    return if (nickname.isBlank() || looksLikeRawJid) (bareJid ?: fullJid).toUsername() else nickname
}

/**
 * Emits only menu items, so it must be called inside a DropdownMenu. Each click closes the menu
 * before calling the view model. Actions that need a bare JID do nothing beyond closing the menu
 * when the occupant has none.
 */
@Composable
private fun ManagementMenuItems(
    participant: RoomParticipant,
    model: ChatViewModel,
    isOwner: Boolean,
    primaryOwnerJid: String?,
    closeMenu: () -> Unit
) {
    // Membership toggles on affiliation alone. Only member shows revoke; owner, admin and any
    // other value show grant.
    if (participant.affiliation != "member") {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.grant_member_menu)) },
            onClick = { closeMenu(); participant.bareJid?.let { model.grantMembership(it) } }
        )
    } else {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.revoke_member_menu)) },
            onClick = { closeMenu(); participant.bareJid?.let { model.revokeMembership(it) } }
        )
    }

    // Mute and unmute toggle on role and act on the room nickname.
    if (participant.role != "visitor") {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.mute_occupant_menu)) },
            onClick = { closeMenu(); model.muteParticipant(participant.nickname) }
        )
    } else {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.unmute_occupant_menu)) },
            onClick = { closeMenu(); model.unmuteParticipant(participant.nickname) }
        )
    }

    // Kick is always offered to room managers and acts on the nickname.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.kick_occupant_menu)) },
        onClick = { closeMenu(); model.kickParticipant(participant.nickname) }
    )

    // Ban needs the bare JID, so the item is hidden when there is none.
    if (participant.bareJid != null) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.ban_occupant_menu)) },
            onClick = { closeMenu(); model.banParticipant(participant.bareJid) }
        )
    }

    // Owner-only actions, shown when the current user's affiliation is owner.
    if (isOwner) {
        HorizontalDivider()
        if (participant.affiliation != "owner") {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.grant_owner_menu)) },
                onClick = { closeMenu(); participant.bareJid?.let { model.grantOwnership(it) } }
            )
        }
        // Grant admin appears for anyone who is neither admin nor owner, and revoke admin appears
        // for admins. Owners get neither item.
        if (participant.affiliation != "admin" && participant.affiliation != "owner") {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.grant_admin_menu)) },
                onClick = { closeMenu(); participant.bareJid?.let { model.grantAdmin(it) } }
            )
        } else if (participant.affiliation == "admin") {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.revoke_admin_menu)) },
                onClick = { closeMenu(); participant.bareJid?.let { model.revokeAdmin(it) } }
            )
        }
        // Revoke ownership is hidden for the primary owner. The test is plain equality, so the
        // item is also hidden when bareJid and primaryOwnerJid are both null.
        if (participant.affiliation == "owner" && participant.bareJid != primaryOwnerJid) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.revoke_owner_menu)) },
                onClick = { closeMenu(); participant.bareJid?.let { model.revokeOwnership(it) } }
            )
        }
    }
}
