/*
 * Renders a room's occupant list as a side drawer, splitting a RoomDirectory's participants and
 * visitors into owner, admin, member and visitor groups, each narrowed by a nickname search and
 * sorted case-insensitively. OccupantsDrawerContent builds the groups and hands all four to
 * occupantsSection, which skips empty ones and otherwise adds a header and one ParticipantItem per
 * occupant to a single LazyColumn. ParticipantItem takes the level badge from the occupant's hats
 * when they carry a level. Otherwise it uses the shared ParticipantLevelMemory cache, filled by an
 * ad-hoc command, and it loads the avatar through the view model's XMPP manager. A long press or
 * the overflow button opens a menu whose entries depend on the directory's permissions, with
 * moderation entries built by ManagementMenuItems and sent to ChatViewModel.
 */
package org.zentadex.talk24.ui.chat.components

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.ui.components.StatusIndicator
import org.zentadex.talk24.ui.level.PrestigeBadge
import org.zentadex.talk24.ui.level.parsePrestigeFromHats
import org.zentadex.talk24.util.toUsername

/**
 * OccupantsDrawer.kt
 *
 * Kanal katılımcı listesini gösteren kenar çekmecesi (Drawer). 
 * Owner, Admin, Member ve Visitor gruplarını renk kodlu rozetlerle kategorize eder.
 */
@Composable
fun OccupantsDrawerContent(
    directory: RoomDirectory,
    viewModel: ChatViewModel,
    onChatClick: (String, Boolean) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit = {},
    onManageParticipant: (RoomParticipant) -> Unit = {}
) {
    // Search text for all four groups; it is held with remember only, so it is lost when this
    // composable leaves composition. An empty string matches every nickname, because contains("")
    // is always true.
    var selectedFilter by remember { mutableStateOf("") }
    
    // Rol bazlı gruplandırma ve filtreleme
    val owners = remember(directory.participants, selectedFilter) { 
        // Each group is recomputed only when its source list or the filter changes. Owners are
        // matched on affiliation alone, so an owner is listed here whatever its role.
        directory.participants.filter { it.affiliation == "owner" && it.nickname.contains(selectedFilter, ignoreCase = true) }.sortedBy { it.nickname.lowercase() } 
    }
    // Same rule as the owners group, for the admin affiliation.
    val admins = remember(directory.participants, selectedFilter) { 
        directory.participants.filter { it.affiliation == "admin" && it.nickname.contains(selectedFilter, ignoreCase = true) }.sortedBy { it.nickname.lowercase() } 
    }
    // Takes every participant with any other affiliation value, not only "member", as long as the
    // role is not visitor. A participant with role visitor and a lower affiliation falls into none
    // of the three participant-based groups.
    val members = remember(directory.participants, selectedFilter) { 
        directory.participants.filter { 
            it.affiliation !in listOf("owner", "admin") && it.role != "visitor" && it.nickname.contains(selectedFilter, ignoreCase = true)
        }.sortedBy { it.nickname.lowercase() } 
    }
    // Visitors come from their own list and are filtered by nickname only, with no affiliation or
    // role check. Example: filter "al" keeps "Hal" and "Alice" and orders them as alice, hal.
    val visitors = remember(directory.visitors, selectedFilter) { 
        directory.visitors.filter { it.nickname.contains(selectedFilter, ignoreCase = true) }.sortedBy { it.nickname.lowercase() } 
    }
    // Titles are read here in composable scope because occupantsSection runs inside the LazyColumn
    // builder, which is not composable and cannot call stringResource.
    val ownersTitle = stringResource(id = org.zentadex.talk24.R.string.owners_tab)
    val adminsTitle = stringResource(id = org.zentadex.talk24.R.string.admins_tab)
    val membersTitle = stringResource(id = org.zentadex.talk24.R.string.members_tab)
    val visitorsTitle = stringResource(id = org.zentadex.talk24.R.string.visitors_tab)

    Column(
        Modifier
            .fillMaxHeight()
            .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))))
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        // Header
        Box(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                stringResource(id = org.zentadex.talk24.R.string.online_occupants_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
                color = MaterialTheme.colorScheme.primary
            )
            // Refresh only asks the view model to reload; this drawer redraws when a new directory
            // is passed in.
            IconButton(onClick = { viewModel.refreshRoomDirectory() }, modifier = Modifier.align(Alignment.CenterEnd)) {
                Icon(Icons.Default.Refresh, null, tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
            }
        }

        // Arama/Filtreleme Çubuğu
        OutlinedTextField(
            value = selectedFilter,
            onValueChange = { selectedFilter = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
            placeholder = { Text(stringResource(id = org.zentadex.talk24.R.string.search_occupants_hint), style = MaterialTheme.typography.bodySmall) },
            leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp)) },
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            textStyle = MaterialTheme.typography.bodySmall,
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                unfocusedBorderColor = Color.Transparent
            )
        )

        // Spacer between the search field and either the spinner or the list.
        Spacer(Modifier.height(12.dp))

        // The spinner depends only on the unfiltered source lists. When a search matches nobody,
        // the else branch still runs and the LazyColumn stays empty with no headers, since
        // occupantsSection adds nothing for empty groups.
        if (directory.participants.isEmpty() && directory.visitors.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(id = org.zentadex.talk24.R.string.discovering_commands), style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            // weight(1f) gives the list the height left under the header and search field, and the
            // list scrolls within it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // The groups are added in this fixed order to one list, so all item keys share one
                // key space. The titles must differ from each other and a fullJid must not appear
                // in two groups, or LazyColumn rejects the duplicate key.
                occupantsSection(ownersTitle, owners, directory, viewModel, onChatClick, onParticipantDetails, onOpenAdminCommands, onManageParticipant)
                occupantsSection(adminsTitle, admins, directory, viewModel, onChatClick, onParticipantDetails, onOpenAdminCommands, onManageParticipant)
                occupantsSection(membersTitle, members, directory, viewModel, onChatClick, onParticipantDetails, onOpenAdminCommands, onManageParticipant)
                occupantsSection(visitorsTitle, visitors, directory, viewModel, onChatClick, onParticipantDetails, onOpenAdminCommands, onManageParticipant)
            }
        }
    }
}

/**
 * Adds one group to the enclosing LazyColumn: a header with the count, the rows, and a trailing
 * spacer. Nothing is added for an empty list. Example: three admins give five items, which are the
 * header, three rows and the spacer.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.occupantsSection(
    title: String,
    list: List<RoomParticipant>,
    directory: RoomDirectory,
    model: ChatViewModel,
    onChatClick: (String, Boolean) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onManageParticipant: (RoomParticipant) -> Unit
) {
    if (list.isNotEmpty()) {
        // The key is built from the localized title, so two sections whose titles had the same
        // text would clash.
        item(key = "title_$title") {
            Surface(
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 0.dp),
                modifier = Modifier.padding(vertical = 8.dp).padding(end = 32.dp)
            ) {
                // The count is the filtered size: a search that leaves two of five admins shows 2
                // after the title.
                Text(
                    text = "$title (${list.size})",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Rows are keyed by fullJid, so a row keeps its remembered menu, level and avatar state
        // when filtering or sorting moves it.
        items(list, key = { it.fullJid }) { participant ->
            ParticipantItem(participant, directory, model, onChatClick, onParticipantDetails, onOpenAdminCommands, onManageParticipant)
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * One occupant row: avatar, a name line with role icon, level badge and presence dot, then
 * optional status text, a username line and up to two hats, plus the overflow menu. A tap opens
 * details, and a long press or the more button opens the menu.
 */
@Composable
private fun ParticipantItem(
    participant: RoomParticipant,
    directory: RoomDirectory,
    model: ChatViewModel,
    onChatClick: (String, Boolean) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onManageParticipant: (RoomParticipant) -> Unit
) {
    // Menu state belongs to this row and follows it through reordering because the row's item is
    // keyed by fullJid.
    var showMenu by remember { mutableStateOf(false) }
    // canManage gates the manage entry and the whole moderation block, and isOwner further gates
    // the ownership and admin entries inside it.
    val canManage = directory.canManageRoom
    val isOwner = directory.currentUserAffiliation == "owner"
    // A substring match over every discovered service string: any entry containing the marker
    // hides the private-chat entry for all rows.
    val privateChatDisabled = directory.discoveredServices.any {
        it.contains("private-chat-disabled")
    }
    // Used as a pair of level (first) and tier (second). A non-null level from the hats means no
    // network lookup is made for this row.
    val hatLevel = remember(participant.hats) { parsePrestigeFromHats(participant.hats) }
    // Seeds the level state from the shared cache, so a row that comes back into composition shows
    // a known level at once instead of waiting for the producer.
    val cachedLevelInfo = remember(participant.bareJid) {
        participant.bareJid?.let(ParticipantLevelMemory::get)
    }
    // Restarts when the bare JID or the hat level changes. The steps run in order: a hat level
    // clears the value, since hats win anyway; no bare JID keeps the seed; a cache hit is used;
    // otherwise the level-status command is run on the JID's domain.
    val levelInfo = produceState(
        initialValue = cachedLevelInfo,
        key1 = participant.bareJid,
        key2 = hatLevel.first
    ) {
        if (hatLevel.first != null) {
            value = null
            return@produceState
        }
        val bareJid = participant.bareJid ?: return@produceState
        ParticipantLevelMemory.get(bareJid)?.let {
            value = it
            return@produceState
        }
        val domain = bareJid.substringAfter("@", missingDelimiterValue = "")
        if (domain.isBlank()) return@produceState
        // Any exception from the command or from parsing becomes null, so a failed lookup leaves
        // the current value in place.
        val parsed = runCatching {
            parseParticipantLevelInfo(
                model.xmppManager.executeAdHocCommand(
                    domain,
                    "talk24-store/level-status",
                    mapOf("user" to listOf(bareJid))
                )
            )
        }.getOrNull()
        // Only successful parses are cached, so a failed or unreadable reply is tried again the
        // next time the producer starts for this JID.
        if (parsed != null) {
            ParticipantLevelMemory.put(bareJid, parsed)
            value = parsed
        }
    }
    // The avatar starts as null and is fetched once per bare JID. An occupant without a bare JID
    // keeps null, which AvatarImage receives together with the nickname.
    val participantAvatar = produceState<ByteArray?>(
        initialValue = null,
        key1 = participant.bareJid
    ) {
        value = participant.bareJid?.let { model.xmppManager.getAvatar(it) }
    }
    // Hats win field by field. When the hats give a level, the lookup value is null, so both
    // fields come from the hats; when they do not, the looked-up level pairs with the hat tier if
    // present, otherwise with the looked-up tier.
    val level = hatLevel.first ?: levelInfo.value?.level
    val tier = hatLevel.second ?: levelInfo.value?.tier
    
    // Details are opened with the bare JID, or with the occupant's full JID when the bare one is
    // unknown, together with model.contactJid.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).combinedClickable(
            onClick = { onParticipantDetails(participant.bareJid ?: participant.fullJid, model.contactJid) },
            onLongClick = { showMenu = true }
        ),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f),
        border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Karakter Avatarı
            AvatarImage(
                participantAvatar.value,
                participant.nickname,
                Modifier.padding(end = 12.dp),
                44.dp
            )

            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Moderasyon Rozeti (Owner/Admin/Member)
                    val roleIconInfo = when(participant.affiliation) {
                        "owner" -> Icons.Default.Stars to Color(0xFFFFD600)
                        "admin" -> Icons.Default.Shield to Color(0xFF2196F3)
                        "member" -> Icons.Default.Verified to Color(0xFF4CAF50)
                        else -> null
                    }
                    
                    // Only owner, admin and member affiliations get a role icon; any other value
                    // shows nothing before the name.
                    if (roleIconInfo != null) {
                        Icon(roleIconInfo.first, null, Modifier.size(14.dp), tint = roleIconInfo.second)
                        Spacer(Modifier.width(4.dp))
                    }

                    // The name is drawn in the muted colour for the visitor role;
                    // safeParticipantName replaces nicknames that look generated.
                    Text(
                        safeParticipantName(participant),
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (participant.role == "visitor") MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // The badge appears only once a level is known, so it may show up after the
                    // lookup finishes.
                    if (level != null) {
                        Spacer(Modifier.width(6.dp))
                        PrestigeBadge(level, tier)
                    }

                    // Only occupants whose presence type is "available" get a dot, and it is
                    // always drawn as type available with the parsed mode.
                    if (participant.presenceType == "available") {
                        Spacer(Modifier.width(6.dp))
                        // A null mode string counts as "available". A string that is not the
                        // exact, case-sensitive name of a Presence.Mode constant makes valueOf
                        // throw, and that gives a null mode.
                        val mode = runCatching { 
                            Presence.Mode.valueOf(participant.presenceMode ?: "available") 
                        }.getOrNull()
                        StatusIndicator(
                            Presence.Type.available,
                            mode,
                            10.dp
                        )
                    }
                }
                
                // Durum Mesajı (Status Text)
                if (!participant.statusText.isNullOrBlank()) {
                    // The status line is skipped for null or blank status text.
                    Row(modifier = Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ChatBubble, null, modifier = Modifier.size(10.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            participant.statusText,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The username line needs the bare JID and is absent for occupants whose bare JID
                // is unknown.
                if (participant.bareJid != null) {
                    Text(
                        toUsername(participant.bareJid),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                
                if (participant.hats.isNotEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 4.dp), 
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // At most two hats are drawn and any further ones are left out; each chip
                        // is tinted with the colour getHatColor returns for that hat.
                        participant.hats.take(2).forEach { hat ->
                            val color = org.zentadex.talk24.util.XmppExtensions.getHatColor(hat)
                            Surface(color = color.copy(alpha = 0.1f), shape = RoundedCornerShape(4.dp), border = androidx.compose.foundation.BorderStroke(0.5.dp, color.copy(alpha = 0.2f))) {
                                Text(hat, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp), fontSize = 8.sp, color = color, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }

            // Opens the same menu as a long press on the row.
            IconButton(onClick = { showMenu = true }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.MoreVert, null, tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f))
            }

            // Yönetim Menüsü
            DropdownMenu(
                expanded = showMenu, 
                onDismissRequest = { showMenu = false }
            ) {
                // Same action as tapping the row.
                DropdownMenuItem(
                    text = { Text(stringResource(id = org.zentadex.talk24.R.string.show_user_details)) },
                    leadingIcon = { Icon(Icons.Default.Info, null, modifier = Modifier.size(18.dp)) },
                    onClick = { 
                        showMenu = false
                        onParticipantDetails(participant.bareJid ?: participant.fullJid, model.contactJid)
                    }
                )

                // Private chat starts with the occupant's full JID, not the bare one, so it goes
                // to the occupant address.
                if (!privateChatDisabled) {
                    DropdownMenuItem(
                        text = { Text(stringResource(id = org.zentadex.talk24.R.string.chat_menu_begin_private)) },
                        leadingIcon = { Icon(Icons.Default.ChatBubbleOutline, null, modifier = Modifier.size(18.dp)) },
                        onClick = { showMenu = false; onChatClick(participant.fullJid, false) }
                    )
                }

                // The whole participant object is passed on, so the receiver can decide by
                // affiliation and role itself.
                if (canManage) {
                    DropdownMenuItem(
                        text = { Text(stringResource(id = org.zentadex.talk24.R.string.manage_user)) },
                        leadingIcon = { Icon(Icons.Default.Gavel, null, modifier = Modifier.size(18.dp)) },
                        onClick = { showMenu = false; onManageParticipant(participant) }
                    )
                }
                
                // LocalContext is read here in composition because the click lambda cannot read
                // composition locals. The clipboard gets toUsername of the bare JID, which is also
                // the text shown in the username line.
                if (participant.bareJid != null) {
                    val context = LocalContext.current
                    DropdownMenuItem(
                        text = { Text(stringResource(id = org.zentadex.talk24.R.string.copy_username)) },
                        leadingIcon = { Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp)) },
                        onClick = {
                            showMenu = false
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("username", toUsername(participant.bareJid)))
                            Toast.makeText(
                                context,
                                context.getString(R.string.copy_to_clipboard_success),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    )
                }

                // Offered for every occupant; it passes the raw nickname, not the name shown by
                // safeParticipantName.
                DropdownMenuItem(
                    text = { Text(stringResource(id = org.zentadex.talk24.R.string.mention_nickname)) },
                    leadingIcon = { Icon(Icons.Default.AlternateEmail, null, modifier = Modifier.size(18.dp)) },
                    onClick = { showMenu = false; model.onNicknameMention(participant.nickname) }
                )

                // The moderation entries close the menu through this callback before running their
                // action.
                if (canManage) {
                    HorizontalDivider()
                    ManagementMenuItems(participant, model, isOwner, directory.primaryOwnerJid) { showMenu = false }
                }
            }
        }
    }
}

/**
 * Chooses the displayed name. The trimmed nickname is kept unless it is blank, longer than 32
 * characters, or starts with the "t24a." prefix, checked case-insensitively on both the nickname
 * and the resource of the full JID. Otherwise it falls back to toUsername of the bare JID, or of
 * the full JID. Example: a 33-character nickname is replaced, a 32-character one is kept.
 */
private fun safeParticipantName(participant: RoomParticipant): String {
    val nickname = participant.nickname.trim()
    // Without a '/' this is empty, which never matches the prefix.
    val nicknameFromFull = participant.fullJid.substringAfter("/", "")
    val isGeneratedId =
        nickname.startsWith("t24a.", ignoreCase = true) ||
            nicknameFromFull.startsWith("t24a.", ignoreCase = true) ||
            nickname.length > 32

    if (!isGeneratedId && nickname.isNotBlank()) return nickname
    return toUsername(participant.bareJid ?: participant.fullJid)
}

/**
 * Turns the level-status reply into level info, or returns null when the form, its fields or a
 * numeric level is missing. Levels below one are raised to one, so "0" and "-3" both become 1, and
 * "abc" gives null. A missing or blank tier becomes "bronze".
 */
private fun parseParticipantLevelInfo(form: DataForm?): ParticipantLevelInfo? {
    val fields = form?.fields ?: return null
    val level = formFieldValue(fields, "level")?.toIntOrNull()?.coerceAtLeast(1) ?: return null
    val tier = formFieldValue(fields, "tier")?.ifBlank { null } ?: "bronze"
    return ParticipantLevelInfo(level = level, tier = tier)
}

/**
 * Returns the first value of the first field with the given name, as text, or null when no field
 * matches or it has no values. Reading fieldName is wrapped in runCatching, so a field that throws
 * there simply does not match.
 */
private fun formFieldValue(fields: List<FormField>, name: String): String? =
    fields.firstOrNull { field -> runCatching { field.fieldName }.getOrNull() == name }
        ?.values
        ?.firstOrNull()
        ?.toString()

/**
 * Moderation entries shown only when canManage. Every click calls onDone first to close the menu
 * and then runs the action. Affiliation changes use the bare JID and do nothing when it is null,
 * though the entry still shows; mute, unmute and kick go by nickname.
 */
@Composable
private fun ManagementMenuItems(
    participant: RoomParticipant,
    model: ChatViewModel,
    isOwner: Boolean,
    ownerJid: String?,
    onDone: () -> Unit
) {
    // Any affiliation other than member, owners and admins included, offers grant membership;
    // members are offered revoke.
    if (participant.affiliation != "member") {
        DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.grant_membership)) }, onClick = { onDone(); participant.bareJid?.let { model.grantMembership(it) } })
    } else {
        DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.revoke_membership)) }, onClick = { onDone(); participant.bareJid?.let { model.revokeMembership(it) } })
    }
    // Any role other than visitor offers mute, and visitors are offered unmute.
    if (participant.role != "visitor") {
        DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.mute_participant)) }, onClick = { onDone(); model.muteParticipant(participant.nickname) })
    } else {
        DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.unmute_participant)) }, onClick = { onDone(); model.unmuteParticipant(participant.nickname) })
    }
    DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.kick_participant)) }, onClick = { onDone(); model.kickParticipant(participant.nickname) })
    // Ban needs the bare JID, so here the entry is hidden rather than left inert.
    if (participant.bareJid != null) {
        DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.ban_participant)) }, onClick = { onDone(); model.banParticipant(participant.bareJid) })
    }
    // Only the current user's owner affiliation unlocks these entries.
    if (isOwner) {
        HorizontalDivider()
        if (participant.affiliation != "owner") {
            DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.grant_ownership)) }, onClick = { onDone(); participant.bareJid?.let { model.grantOwnership(it) } })
        }
        // Example: a member is offered grant admin, an admin is offered revoke admin, and an owner
        // is offered neither.
        if (participant.affiliation != "admin" && participant.affiliation != "owner") {
            DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.grant_admin)) }, onClick = { onDone(); participant.bareJid?.let { model.grantAdmin(it) } })
        } else if (participant.affiliation == "admin") {
            DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.revoke_admin)) }, onClick = { onDone(); participant.bareJid?.let { model.revokeAdmin(it) } })
        }
        // Revoke ownership is hidden for the primary owner JID. When ownerJid is null, every owner
        // with a known bare JID shows the entry.
        if (participant.affiliation == "owner" && participant.bareJid != ownerJid) {
            DropdownMenuItem(text = { Text(stringResource(id = org.zentadex.talk24.R.string.revoke_ownership)) }, onClick = { onDone(); participant.bareJid?.let { model.revokeOwnership(it) } })
        }
    }
}
