/*
 * Renders the management screen for a group chat room, driven entirely by ChatViewModel. It
 * collects the room directory and the optional device-ban and recent-visitor feeds, shows them in
 * tabs, and passes each moderation action back to the view model. Actions report their outcome
 * only through roomActionStatus, which the screen maps to a coloured banner and, for a successful
 * destroy, to leaving the screen. Remembered local state holds the selected tab, the refresh
 * spinner and the nickname, invite and destroy dialogs. The tab list grows with two availability
 * flags, so tab indices from 5 on change meaning with them.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhonelinkErase
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.util.toUsername

/**
 * onBack is called by the navigation icon and, after a 300 ms delay, once the room is destroyed.
 * The view model's contactJid is read for the subtitle.
 */
@Composable
fun RoomDirectoryScreen(viewModel: ChatViewModel, onBack: () -> Unit) {
    // Each flow is collected with the lifecycle, so collection pauses while the screen is below
    // the started state, and each new value recomposes the screen.
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    val roomDeviceBanAvailable by viewModel.roomDeviceBanAvailable.collectAsStateWithLifecycle()
    val roomDeviceBans by viewModel.roomDeviceBans.collectAsStateWithLifecycle()
    val roomVisitorsAvailable by viewModel.roomVisitorsAvailable.collectAsStateWithLifecycle()
    val recentRoomVisitors by viewModel.recentRoomVisitors.collectAsStateWithLifecycle()
    // Read directly rather than collected. It is nullable and holds a code such as ok_kick or
    // err_ban, and it drives both the banner text and the destroy navigation below.
    val roomActionStatus = viewModel.roomActionStatus

    // Index into the tabs list built below. Indices 0 to 4 are always present; 5 and 6 exist only
    // when the availability flags add them.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Only swaps the refresh icon for a spinner. It is set on click and cleared by a fixed 300 ms
    // timer, not by the refresh finishing.
    var isRefreshing by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so a pending spinner reset is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Dialog flags. The dialogs are drawn over the Scaffold at the end of the outer Box, so they
    // cover the whole screen.
    var showNicknameDialog by remember { mutableStateOf(false) }
    var showInviteDialog by remember { mutableStateOf(false) }
    // Exact bare JIDs picked from the recent visitors list. When non-empty, the invite confirm
    // sends to these instead of parsing the text field, and any edit of the text clears them.
    var inviteUsers by remember { mutableStateOf<List<String>>(emptyList()) }
    var showDestroyDialog by remember { mutableStateOf(false) }
    // Dialog inputs live outside the dialogs, so text left after a cancel reappears when the
    // dialog opens again. Only a confirmed invite resets its own fields.
    var nickname by remember { mutableStateOf("") }
    var inviteUsersText by remember { mutableStateOf("") }
    var inviteMessage by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions. It loads the directory and the paid tools state.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomDirectory()
        viewModel.refreshRoomPaidTools()
    }

    // Restarts on every status change. For ok_destroy it keeps the success banner on screen for
    // 300 ms and then leaves. If the status changes again within that window, the effect is
    // cancelled and onBack is not called.
    LaunchedEffect(roomActionStatus) {
        if (roomActionStatus == "ok_destroy") {
            delay(300)
            onBack()
        }
    }

    // Maps each known status code to its localized message. Null and any unlisted code give an
    // empty string, which hides the banner. The banner colour comes from the ok_ prefix, not from
    // this table, so a new code needs both a branch here and the right prefix.
    val statusText = when (roomActionStatus) {
        "ok_grant_admin" -> stringResource(R.string.grant_admin_success)
        "ok_grant_owner" -> stringResource(R.string.grant_owner_success)
        "err_ban" -> stringResource(R.string.ban_failed)
        "ok_kick" -> stringResource(R.string.kick_success)
        "ok_mute" -> stringResource(R.string.mute_success)
        "ok_nickname" -> stringResource(R.string.nickname_update_success)
        "ok_ban" -> stringResource(R.string.ban_success)
        "ok_destroy" -> stringResource(R.string.room_destroyed_success)
        "ok_unban" -> stringResource(R.string.unban_success)
        "err_forbidden" -> stringResource(R.string.error_no_permission_config)
        "ok_revoke_admin" -> stringResource(R.string.revoke_admin_success)
        "ok_revoke_owner" -> stringResource(R.string.revoke_owner_success)
        "err_unban" -> stringResource(R.string.unban_failed)
        "ok_grant_member" -> stringResource(R.string.grant_member_success)
        "err_invite" -> stringResource(R.string.invite_sent_failed)
        "ok_invite" -> stringResource(R.string.invite_sent_success)
        "ok_device_ban" -> stringResource(R.string.room_device_ban_success)
        "err_unmute" -> stringResource(R.string.unmute_failed)
        "err_revoke_admin" -> stringResource(R.string.revoke_admin_failed)
        "err_revoke_owner" -> stringResource(R.string.revoke_owner_failed)
        "ok_unmute" -> stringResource(R.string.unmute_success)
        "err_nickname" -> stringResource(R.string.nickname_update_failed)
        "err_device_ban" -> stringResource(R.string.room_device_ban_failed)
        "err_grant_member" -> stringResource(R.string.grant_member_failed)
        "err_grant_admin" -> stringResource(R.string.grant_admin_failed)
        "err_grant_owner" -> stringResource(R.string.grant_owner_failed)
        "err_revoke_member" -> stringResource(R.string.revoke_member_failed)
        "ok_revoke_member" -> stringResource(R.string.revoke_member_success)
        "err_kick" -> stringResource(R.string.kick_failed)
        "err_mute" -> stringResource(R.string.mute_failed)
        "err_destroy" -> stringResource(R.string.room_destroyed_failed)
        else -> ""
    }

    // The gradient sits behind everything. The Scaffold and the top bar are given transparent
    // colours so the gradient shows through.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.05f))))
    ) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(stringResource(R.string.room_management_title), fontWeight = FontWeight.Black)
                            // The subtitle is the view model's contactJid passed through
                            // toUsername.
                            Text(
                                text = toUsername(viewModel.contactJid),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = null) } },
                    actions = {
                        IconButton(onClick = { showNicknameDialog = true }) { Icon(Icons.Default.Edit, contentDescription = null) }
                        IconButton(onClick = { showInviteDialog = true }) { Icon(Icons.Default.PersonAdd, contentDescription = null) }
                        if (roomDirectory.currentUserAffiliation == "owner") {
                            // Destroy is offered only when the current user's affiliation is
                            // exactly owner. No other affiliation shows this button.
                            IconButton(onClick = { showDestroyDialog = true }) { Icon(Icons.Default.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
                        }
                        IconButton(onClick = { isRefreshing = true; viewModel.refreshRoomDirectory(); scope.launch { delay(300); isRefreshing = false } }) {
                            // While isRefreshing is set, the icon becomes a 24 dp spinner. The
                            // click sets the flag, starts refreshRoomDirectory and clears the flag
                            // after 300 ms in the remembered scope, whenever the new directory
                            // actually arrives.
                            if (isRefreshing) CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
                )
            },
            containerColor = Color.Transparent
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The banner appears only for codes mapped above. An empty statusText, from null
                // or an unknown code, shows nothing.
                if (statusText.isNotBlank()) {
                    // Colour is chosen by prefix. A status starting with ok_ uses primary;
                    // everything else, including every err_ code, uses error, at 10% alpha for the
                    // fill and 20% for the border.
                    Surface(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(12.dp), color = (if (roomActionStatus?.startsWith("ok_") == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error).copy(alpha = 0.1f), border = BorderStroke(0.5.dp, (if (roomActionStatus?.startsWith("ok_") == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error).copy(alpha = 0.2f))) {
                        Text(statusText, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    }
                }

                Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f), border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.15f))) {
                    // Rebuilt on each recomposition, and its order fixes the indices used by the
                    // when below. With both flags set, 5 is device bans and 6 is recent visitors.
                    // With only the visitors flag, recent visitors moves to 5 and there is no 6.
                    val tabs = buildList {
                        add(R.string.owners_tab to Icons.Default.Stars)
                        add(R.string.admins_tab to Icons.Default.AdminPanelSettings)
                        add(R.string.members_tab to Icons.Default.Groups)
                        add(R.string.visitors_tab to Icons.Default.Visibility)
                        add(R.string.outcasts_tab to Icons.Default.Block)
                        if (roomDeviceBanAvailable) add(R.string.room_device_bans_title to Icons.Default.PhonelinkErase)
                        if (roomVisitorsAvailable) add(R.string.room_last_visitors_title to Icons.Default.History)
                    }
                    // The indicator reads tabPositions[selectedTab], so selectedTab has to stay
                    // below tabs.size. The empty divider lambda draws no line under the row.
                    ScrollableTabRow(selectedTabIndex = selectedTab, containerColor = Color.Transparent, edgePadding = 8.dp, indicator = { tabPositions -> TabRowDefaults.SecondaryIndicator(modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]), height = 2.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)) }, divider = {}) {
                        tabs.forEachIndexed { index, tab ->
                            Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(stringResource(tab.first), color = if (selectedTab == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), fontWeight = if (selectedTab == index) FontWeight.Black else FontWeight.Bold, style = MaterialTheme.typography.labelSmall) })
                        }
                    }
                }

                // weight(1f) gives the active list whatever height remains below the banner and
                // the tab row.
                Box(modifier = Modifier.weight(1f)) {
                    when (selectedTab) {
                        // Owners and admins get no canEdit or onAction here, unlike the outcasts
                        // tab, which passes both.
                        0 -> AffiliateList(
                            items = roomDirectory.owners,
                            emptyText = stringResource(R.string.no_owners)
                        )
                        1 -> AffiliateList(
                            items = roomDirectory.admins,
                            emptyText = stringResource(R.string.no_admins)
                        )
                        // Members combine affiliated users with live participants. Kick passes the
                        // text after the first slash, so x/nick kicks nick, and a value without a
                        // slash is passed whole. Ban and device ban go straight to the view model.
                        2 -> MembersList(
                            affiliatedMembers = roomDirectory.members,
                            participants = roomDirectory.participants,
                            emptyText = stringResource(R.string.no_members),
                            canKick = roomDirectory.canManageRoom,
                            canBanDevice = roomDeviceBanAvailable,
                            onKick = { viewModel.kickParticipant(it.substringAfter('/')) },
                            onBanDevice = viewModel::banParticipantDevice,
                            onBan = viewModel::banParticipant
                        )
                        // Visitors share the members tab's kick, ban and device-ban wiring, gated
                        // by canManageRoom and the device-ban flag.
                        3 -> ParticipantList(
                            items = roomDirectory.visitors,
                            emptyText = stringResource(R.string.no_visitors),
                            canKick = roomDirectory.canManageRoom,
                            canBanDevice = roomDeviceBanAvailable,
                            onKick = { viewModel.kickParticipant(it.substringAfter('/')) },
                            onBanDevice = viewModel::banParticipantDevice,
                            onBan = viewModel::banParticipant
                        )
                        // Outcasts can be edited only with canManageRoom, and the action goes to
                        // unbanParticipant.
                        4 -> AffiliateList(
                            items = roomDirectory.outcasts,
                            emptyText = stringResource(R.string.no_outcasts),
                            canEdit = roomDirectory.canManageRoom,
                            onAction = viewModel::unbanParticipant
                        )
                        // Tab 5 holds device bans when available, otherwise the recent visitors
                        5 -> if (roomDeviceBanAvailable) {
                            // Shows roomDeviceBans, collected above. Refresh and remove go through
                            // the view model.
                            RoomDeviceBansList(
                                items = roomDeviceBans,
                                emptyText = stringResource(R.string.room_device_bans_empty),
                                onRefresh = viewModel::refreshRoomDeviceBans,
                                onRemove = viewModel::removeRoomDeviceBan
                            )
                        } else if (roomVisitorsAvailable) {
                            val visitors = recentRoomVisitors
                            // Reached only when device bans are off, so canBanDevice receives
                            // false here while canInvite stays true. Inviting one visitor stores
                            // its bare JID in inviteUsers and shows its displayUserName form in
                            // the text. Invite all does the same for the distinct bare JIDs, so a
                            // visitor listed twice is invited once. Both open the invite dialog.
                            RecentVisitorsList(
                                items = visitors,
                                emptyText = stringResource(R.string.room_last_visitors_empty),
                                canInvite = true,
                                canBanDevice = roomDeviceBanAvailable,
                                onRefresh = viewModel::refreshRecentRoomVisitors,
                                onInvite = { visitor ->
                                    inviteUsers = listOf(visitor.bareJid)
                                    inviteUsersText = displayUserName(visitor.bareJid)
                                    showInviteDialog = true
                                },
                                onInviteAll = {
                                    val names = recentRoomVisitors.map { it.bareJid }.distinct()
                                    inviteUsers = names
                                    inviteUsersText = names.joinToString(", ") { name -> displayUserName(name) }
                                    showInviteDialog = true
                                },
                                onBanDevice = { visitor ->
                                    viewModel.banRoomDevice(visitor.deviceId, visitor.bareJid, visitor.nickname)
                                }
                            )
                        }
                        // Index 6 exists only when both flags are set, so device bans hold 5 and
                        // this shows recent visitors. canInvite receives roomDeviceBanAvailable,
                        // which is true whenever this tab exists.
                        6 -> {
                            val visitors = recentRoomVisitors
                            // Same invite and device-ban wiring as the recent visitors branch of
                            // tab 5, but canBanDevice is left unset.
                            RecentVisitorsList(
                                items = visitors,
                                emptyText = stringResource(R.string.room_last_visitors_empty),
                                canInvite = roomDeviceBanAvailable,
                                onRefresh = viewModel::refreshRecentRoomVisitors,
                                onInvite = { visitor ->
                                    inviteUsers = listOf(visitor.bareJid)
                                    inviteUsersText = displayUserName(visitor.bareJid)
                                    showInviteDialog = true
                                },
                                onInviteAll = {
                                    val names = recentRoomVisitors.map { it.bareJid }.distinct()
                                    inviteUsers = names
                                    inviteUsersText = names.joinToString(", ") { name -> displayUserName(name) }
                                    showInviteDialog = true
                                },
                                onBanDevice = { visitor ->
                                    viewModel.banRoomDevice(visitor.deviceId, visitor.bareJid, visitor.nickname)
                                }
                            )
                        }
                    }
                }
            }
        }

        if (showNicknameDialog) {
            // Input is cut to 48 characters on each edit. Confirm sends the nickname as typed,
            // even when empty, and closes while keeping the text. The outcome arrives later as
            // ok_nickname or err_nickname in the banner.
            AlertDialog(onDismissRequest = { showNicknameDialog = false }, confirmButton = { TextButton(onClick = { viewModel.changeNickname(nickname); showNicknameDialog = false }) { Text(stringResource(R.string.ok)) } }, dismissButton = { TextButton(onClick = { showNicknameDialog = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.change_nickname_title)) }, text = { OutlinedTextField(value = nickname, onValueChange = { nickname = it.take(48) }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.nickname_hint)) }) })
        }

        if (showInviteDialog) {
            // Dismiss and cancel only hide the dialog. The typed names, the message and any preset
            // inviteUsers stay for the next opening.
            AlertDialog(
                onDismissRequest = { showInviteDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        val targets = if (inviteUsers.isEmpty()) {
                            // Typed text is split on comma, newline or semicolon, trimmed, passed
                            // through displayUserName, and blanks are dropped. For example, a,
                            // b;;c splits into a, b, an empty piece and c, and the empty piece is
                            // removed if it stays blank.
                            inviteUsersText
                                .split(',', '\n', ';')
                                .map { displayUserName(it.trim()) }
                                .filter { it.isNotBlank() }
                        } else {
                            // Preset JIDs from the visitor list skip parsing. Each target gets its
                            // own inviteToRoom call with the same message. With no targets nothing
                            // is sent, but the dialog still closes and resets.
                            inviteUsers
                        }
                        targets.forEach { viewModel.inviteToRoom(it, inviteMessage) }
                        showInviteDialog = false
                        inviteUsersText = ""
                        inviteMessage = ""
                        inviteUsers = emptyList()
                    }) { Text(stringResource(R.string.invite)) }
                },
                dismissButton = { TextButton(onClick = { showInviteDialog = false }) { Text(stringResource(R.string.cancel)) } },
                title = { Text(stringResource(R.string.invite_user_title)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                        // Each edit that adds text rewrites it with ", " between names. For example,
                        // "a;b" becomes "a, b", and a trailing separator survives as ", ", so typing
                        // can continue. A deletion is kept as typed, so backspace can remove a
                        // separator.
                        OutlinedTextField(
                            value = inviteUsersText,
                            onValueChange = {
                                inviteUsersText = if (it.length < inviteUsersText.length) it else it
                                    .split(',', '\n', ';')
                                    .joinToString(", ") { name -> displayUserName(name.trim()) }
                                inviteUsers = emptyList()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.invite_users_hint)) },
                            supportingText = { Text(stringResource(R.string.invite_users_support)) },
                            isError = false,
                            singleLine = false,
                            maxLines = 3,
                            minLines = 1
                        )
                        // The message is capped at 180 characters on each edit and goes unchanged
                        // to every target.
                        OutlinedTextField(
                            value = inviteMessage,
                            onValueChange = { inviteMessage = it.take(180) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.invite_message_hint)) },
                            supportingText = { Text(stringResource(R.string.invite_message_support)) },
                            isError = false,
                            maxLines = 4,
                            minLines = 2
                        )
                    }
                }
            )
        }

        if (showDestroyDialog) {
            // Confirm calls destroyRoom and closes at once. Leaving the screen waits for
            // ok_destroy through the status effect above; on err_destroy the user stays here with
            // the failure banner.
            AlertDialog(onDismissRequest = { showDestroyDialog = false }, confirmButton = { TextButton(onClick = { viewModel.destroyRoom(); showDestroyDialog = false }) { Text(stringResource(R.string.destroy)) } }, dismissButton = { TextButton(onClick = { showDestroyDialog = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.destroy_room_confirm_title)) }, text = { Text(stringResource(R.string.destroy_room_confirm_message)) })
        }
    }
}
