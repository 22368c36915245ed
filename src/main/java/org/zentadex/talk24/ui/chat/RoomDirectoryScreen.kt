/*
 * Shows the room-management screen for one chat room on top of a ChatViewModel. On entry it asks
 * the view model to refresh the room directory and paid tools. It then maps the view model's last
 * room-action code to a localized status line. Three top-bar buttons open local dialogs for the
 * own room nickname, for sending an invite with an optional reason, and for a static explanation
 * of room roles. Each dialog's confirm button hands its input to a view-model action. A
 * room-destroy success code sends the user back after a short delay.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zentadex.talk24.R

@Composable
fun RoomDirectoryScreen(viewModel: ChatViewModel, onBack: () -> Unit) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection runs only while the
    // lifecycle is at least STARTED.
    val directory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    val roomDeviceBanAvailable by viewModel.roomDeviceBanAvailable.collectAsStateWithLifecycle()
    val roomDeviceBans by viewModel.roomDeviceBans.collectAsStateWithLifecycle()
    val roomVisitorsAvailable by viewModel.roomVisitorsAvailable.collectAsStateWithLifecycle()
    val recentRoomVisitors by viewModel.recentRoomVisitors.collectAsStateWithLifecycle()
    // Read directly rather than collected, so this value drives both the status text and the key
    // of the destroy effect below.
    val roomActionStatus = viewModel.roomActionStatus

    // These flags and inputs use remember, not rememberSaveable, so they reset when the screen
    // leaves composition or the activity is recreated.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var isRefreshing by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    var showStatusDialog by remember { mutableStateOf(false) }
    var showBanDialog by remember { mutableStateOf(false) }
    var selectedMemberIds by remember { mutableStateOf<List<String>>(emptyList()) }
    var showRoleDialog by remember { mutableStateOf(false) }
    var nicknameInput by remember { mutableStateOf("") }
    var inviteInput by remember { mutableStateOf("") }
    var banReason by remember { mutableStateOf("") }

    // Keyed on Unit, so this runs once each time the screen enters composition, calling the
    // directory refresh before the paid-tools refresh; the refresh button repeats the same two
    // calls in the same order.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomDirectory()
        viewModel.refreshRoomPaidTools()
    }
    // Leave the screen shortly after the room has been destroyed
    LaunchedEffect(roomActionStatus) {
        // The effect restarts whenever the status code changes. If another code arrives during the
        // 300 ms wait, the coroutine is cancelled and onBack is not called. During the wait the
        // "ok_destroy" success text stays on screen.
        if (roomActionStatus == "ok_destroy") {
            delay(300)
            onBack()
        }
    }

    // Maps each ok_/err_ action code to a string resource, for example "err_kick" gives the
    // kick-failed message. "err_forbidden" is a shared code that shows the no-permission message
    // instead of a per-action failure. Null or any unlisted code yields an empty string, which
    // hides the status line.
    val statusText = when (roomActionStatus) {
        "ok_nickname" -> stringResource(R.string.nickname_update_success)
        "err_nickname" -> stringResource(R.string.nickname_update_failed)
        "ok_grant_member" -> stringResource(R.string.grant_member_success)
        "err_grant_member" -> stringResource(R.string.grant_member_failed)
        "ok_grant_admin" -> stringResource(R.string.grant_admin_success)
        "err_grant_admin" -> stringResource(R.string.grant_admin_failed)
        "ok_grant_owner" -> stringResource(R.string.grant_owner_success)
        "err_grant_owner" -> stringResource(R.string.grant_owner_failed)
        "ok_revoke_member" -> stringResource(R.string.revoke_member_success)
        "err_revoke_member" -> stringResource(R.string.revoke_member_failed)
        "ok_revoke_admin" -> stringResource(R.string.revoke_admin_success)
        "err_revoke_admin" -> stringResource(R.string.revoke_admin_failed)
        "ok_revoke_owner" -> stringResource(R.string.revoke_owner_success)
        "err_revoke_owner" -> stringResource(R.string.revoke_owner_failed)
        "ok_kick" -> stringResource(R.string.kick_success)
        "err_kick" -> stringResource(R.string.kick_failed)
        "ok_mute" -> stringResource(R.string.mute_success)
        "err_mute" -> stringResource(R.string.mute_failed)
        "ok_unmute" -> stringResource(R.string.unmute_success)
        "err_unmute" -> stringResource(R.string.unmute_failed)
        "ok_ban" -> stringResource(R.string.ban_success)
        "err_ban" -> stringResource(R.string.ban_failed)
        "err_forbidden" -> stringResource(R.string.error_no_permission_config)
        "ok_unban" -> stringResource(R.string.unban_success)
        "err_unban" -> stringResource(R.string.unban_failed)
        "ok_invite" -> stringResource(R.string.invite_sent_success)
        "err_invite" -> stringResource(R.string.invite_sent_failed)
        "ok_device_ban" -> stringResource(R.string.room_device_ban_success)
        "err_device_ban" -> stringResource(R.string.room_device_ban_failed)
        "ok_destroy" -> stringResource(R.string.room_destroyed_success)
        "err_destroy" -> stringResource(R.string.room_destroyed_failed)
        else -> ""
    }

    // Fades from the surface colour to primaryContainer at 5% alpha, top to bottom.
    val backgroundGradient = Brush.verticalGradient(
        listOf(
            MaterialTheme.colorScheme.surface,
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.05f)
        )
    )

    // The Box paints the gradient behind everything, and the dialogs below are siblings of the
    // Scaffold inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = backgroundGradient)
    ) {
        // containerColor is transparent so the Box gradient shows through the Scaffold.
        Scaffold(
            topBar = {
                TalkTopBar(
                    title = "房间管理",
                    onBack = onBack,
                    actions = {
                        IconButton(onClick = {
                            coroutineScope.launch {
                                // The flag is set true before the two refresh calls and false
                                // after them, inside one launched coroutine on the screen's scope.
                                isRefreshing = true
                                viewModel.refreshRoomDirectory()
                                viewModel.refreshRoomPaidTools()
                                isRefreshing = false
                            }
                        }) { Icon(Icons.Default.Refresh, contentDescription = null) }
                        IconButton(onClick = { showStatusDialog = true }) {
                            Icon(Icons.Default.Edit, contentDescription = null)
                        }
                        IconButton(onClick = { showBanDialog = true }) {
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                        IconButton(onClick = { showRoleDialog = true }) {
                            Icon(Icons.Default.Info, contentDescription = null)
                        }
                    }
                )
            },
            containerColor = Color.Transparent
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // Only a non-empty mapped status is drawn, so an idle or unknown code leaves the
                // column blank.
                if (statusText.isNotEmpty()) {
                    Text(statusText, color = MaterialTheme.colorScheme.primary)
                }
            }
        }

        // The nickname dialog sends its value only on Save. Dismissing or cancelling just closes
        // it.
        if (showStatusDialog) {
            // nicknameInput is not cleared after saving, so reopening the dialog shows the last
            // text typed. ifEmpty turns an empty field into null, which the placeholder describes
            // as clearing the nickname. The value is not trimmed, so "  " is sent as two spaces
            // rather than null.
            AlertDialog(
                onDismissRequest = { showStatusDialog = false },
                title = { Text("房间昵称") },
                text = {
                    CupertinoTextField(
                        value = nicknameInput,
                        onValueChange = { nicknameInput = it },
                        placeholder = "输入新的昵称（留空清除）",
                        modifier = Modifier.fillMaxWidth()
                    )
                },
                confirmButton = {
                    Button(onClick = {
                        viewModel.setMyRoomNicknameAction(nicknameInput.ifEmpty { null })
                        showStatusDialog = false
                    }) { Text("保存") }
                },
                dismissButton = {
                    Button(onClick = { showStatusDialog = false }) { Text("取消") }
                }
            )
        }
        // Despite the flag's name, this dialog sends an invite. Its second field is passed as the
        // invite's optional reason.
        if (showBanDialog) {
            AlertDialog(
                onDismissRequest = { showBanDialog = false },
                title = { Text(stringResource(R.string.invite_member)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The target typed here is trimmed before sending. An empty field still
                        // calls inviteMember with an empty string, because this dialog does not
                        // check it.
                        CupertinoTextField(
                            value = inviteInput,
                            onValueChange = { inviteInput = it },
                            placeholder = stringResource(R.string.invite_placeholder),
                            modifier = Modifier.fillMaxWidth()
                        )
                        // After trimming, a blank reason becomes null, so "   " is sent as no
                        // reason.
                        CupertinoTextField(
                            value = banReason,
                            onValueChange = { banReason = it },
                            placeholder = stringResource(R.string.reason_optional),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
                confirmButton = {
                    Button(onClick = {
                        viewModel.inviteMember(inviteInput.trim(), banReason.trim().ifEmpty { null })
                        inviteInput = ""
                        banReason = ""
                        showBanDialog = false
                    }) { Text("发送邀请") }
                },
                dismissButton = {
                    Button(onClick = { showBanDialog = false }) { Text("取消") }
                }
            )
        }
        // The role dialog is purely informational and calls no view-model action.
        if (showRoleDialog) {
            AlertDialog(
                onDismissRequest = { showRoleDialog = false },
                title = { Text("房间角色说明") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Static role descriptions in fixed text, not string resources, so they
                        // are not localized.
                        Text("• 房主：拥有全部房间管理权限")
                        Text("• 管理员：可管理成员、踢出、禁言")
                        Text("• 成员：查看和发送消息")
                        Text("• 设备会归属到聊天中的动作：例如进入、禁言、踢出、禁止、退出，",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text("其中禁言/禁止属于闭环动作，在聊天中以「🚫 动作《时间》」的形式展示",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Adds extra space to separate the closing note from the role list above
                        // it.
                        Spacer(Modifier.height(4.dp))
                        Text("💡 这些是 Matrix 房间级策略，不是 Parlo App 的全局身份。App 系统级「访谈软件管理员」的权限较高，通过 make_matrix_admin 工具授予和撤销。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                confirmButton = {
                    Button(onClick = { showRoleDialog = false }) {
                        // Both buttons only close the dialog, so confirm and cancel behave the
                        // same.
                        Text("朕知道了")
                    }
                },
                dismissButton = {
                    Button(onClick = { showRoleDialog = false }) { Text("取消") }
                }
            )
        }
    }
}
