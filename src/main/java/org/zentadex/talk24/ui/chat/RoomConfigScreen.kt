/*
 * Renders the admin screen for one group-chat room as three tabs: subject editing, primary owner
 * and remote room configuration. The room directory, action status and config form come from the
 * ChatViewModel, and edits go back through its methods. Local Compose state holds the selected tab
 * and the editable subject and owner text, which the directory fills in only while they are blank.
 * Any status code the view model reports becomes a localized banner. The third tab asks the view
 * model for the config form and shows that form, a spinner or an error panel with retry, depending
 * on the form and the status.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LockPerson
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Subject
import androidx.compose.material.icons.filled.TimerOff
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.admin.AdHocForm
import org.zentadex.talk24.ui.components.RichContentText
import org.zentadex.talk24.util.toUsername

/**
 * Composable screen used for administrative actions and configuration of a group-chat room.
 *
 * This screen manages multiple tabs for different administrative domains:
 * - Subject and content styling via a rich-text editor.
 * - Primary owner designation.
 * - Dynamic rendering of remote XEP-0004 Data Forms for room settings.
 *
 * It reflects the current state of the [ChatViewModel] and provides feedback
 * on administrative commands (Set Subject, Grant Admin, etc.).
 *
 * @param viewModel The [ChatViewModel] instance containing room context and state.
 * @param onBack Callback triggered when the user navigates back.
 * @param onChatClick Callback for navigation to other chats or URIs in the preview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomConfigScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit
) {
    // The directory is collected from a flow while the lifecycle is at least STARTED, so changes
    // to its subject or owner recompose the screen and restart the keyed effects below.
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    // The status and the form are read as plain properties each time the screen recomposes. A null
    // status maps to an empty string in the when below, which hides the banner.
    val status = viewModel.roomActionStatus
    val adHocForm = viewModel.roomConfigForm
    
    // 0 is the subject tab, 1 the primary owner tab and 2 the room configuration tab. Because this
    // uses remember rather than rememberSaveable, the selection goes back to 0 after a
    // configuration change.
    var activeTab by remember { mutableIntStateOf(0) }
    
    // Form states
    var roomSubject by remember { mutableStateOf("") }
    // Holds the typed owner address locally. Nothing is sent until Set or Clear is pressed in
    // PrimaryOwnerTab.
    var primaryOwnerJid by remember { mutableStateOf("") }

    // This re-runs whenever the directory subject changes, but it only seeds the field while it is
    // blank, so the user's edits survive. Example: the field is empty and the directory reports
    // "Weekly sync", so the field becomes "Weekly sync". If the directory later reports "Planning"
    // while the field holds "Draft", the field keeps "Draft". A null subject seeds "".
    LaunchedEffect(roomDirectory.subject) {
        if (roomSubject.isBlank()) roomSubject = roomDirectory.subject ?: ""
    }

    // This uses the same seed-only-if-blank rule. After Clear empties the field, the next change
    // to the directory owner fills it in again.
    LaunchedEffect(roomDirectory.primaryOwnerJid) {
        if (primaryOwnerJid.isBlank()) primaryOwnerJid = roomDirectory.primaryOwnerJid ?: ""
    }

    // Map status codes to translation strings
    val displayStatus = when (status) {
        "ok_subject" -> stringResource(R.string.subject_update_success)
        "err_subject" -> stringResource(R.string.subject_update_failed)
        "ok_nickname" -> stringResource(R.string.nickname_update_success)
        "err_nickname" -> stringResource(R.string.nickname_update_failed)
        "ok_config" -> stringResource(R.string.config_update_success)
        "err_config" -> stringResource(R.string.config_update_failed)
        "err_timeout" -> stringResource(R.string.config_fetch_timeout)
        "ok_kick" -> stringResource(R.string.kick_success)
        "err_kick" -> stringResource(R.string.kick_failed)
        "ok_ban" -> stringResource(R.string.ban_success)
        "err_ban" -> stringResource(R.string.ban_failed)
        "ok_unban" -> stringResource(R.string.unban_success)
        "err_unban" -> stringResource(R.string.unban_failed)
        "ok_mute" -> stringResource(R.string.mute_success)
        "err_mute" -> stringResource(R.string.mute_failed)
        "ok_unmute" -> stringResource(R.string.unmute_success)
        "err_unmute" -> stringResource(R.string.unmute_failed)
        "ok_grant_member" -> stringResource(R.string.grant_member_success)
        "err_grant_member" -> stringResource(R.string.grant_member_failed)
        "ok_grant_admin" -> stringResource(R.string.grant_admin_success)
        "err_grant_admin" -> stringResource(R.string.grant_admin_failed)
        "ok_revoke_admin" -> stringResource(R.string.revoke_admin_success)
        "err_revoke_admin" -> stringResource(R.string.revoke_admin_failed)
        "ok_grant_owner" -> stringResource(R.string.grant_owner_success)
        "err_grant_owner" -> stringResource(R.string.grant_owner_failed)
        "ok_revoke_owner" -> stringResource(R.string.revoke_owner_success)
        "err_revoke_owner" -> stringResource(R.string.revoke_owner_failed)
        "ok_revoke_member" -> stringResource(R.string.revoke_member_success)
        "err_revoke_member" -> stringResource(R.string.revoke_member_failed)
        "ok_invite" -> stringResource(R.string.invite_sent_success)
        "err_invite" -> stringResource(R.string.invite_sent_failed)
        "err_forbidden" -> stringResource(R.string.error_no_permission_config)
        else -> ""
    }

    // The inner padding is applied to the content Column so the banner and tabs start below the
    // top app bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.room_admin_tools_title))
                        // The subtitle shows the room's contactJid after it passes through
                        // toUsername.
                        Text(viewModel.contactJid.toUsername(), style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                windowInsets = WindowInsets.statusBars
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Status Alert
            if (displayStatus.isNotBlank()) {
                // The banner appears only when the status matches one of the known codes. It uses
                // primaryContainer for codes starting with "ok_" and errorContainer for all
                // others, including "err_timeout" and "err_forbidden". A null status gives false
                // for the prefix check, but in that case the banner is already hidden.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (status?.startsWith("ok_") == true) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer
                ) {
                    // The banner text is the localized message for the status code, centered
                    // across the full-width surface.
                    Text(
                        text = displayStatus,
                        modifier = Modifier.padding(12.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Tabs: subject, primary owner, room configuration
            TabRow(selectedTabIndex = activeTab) {
                // Selecting the subject tab only changes the index. Its content comes from local
                // state already seeded from the directory.
                Tab(
                    selected = activeTab == 0,
                    onClick = { activeTab = 0 },
                    text = { Text(stringResource(R.string.room_subject_format_title)) },
                    icon = { Icon(Icons.Default.Subject, contentDescription = null) }
                )
                // Switching to the owner tab and away keeps primaryOwnerJid, because that state
                // lives in this screen and not in the tab.
                Tab(
                    selected = activeTab == 1,
                    onClick = { activeTab = 1 },
                    text = { Text(stringResource(R.string.primary_owner_title)) },
                    icon = { Icon(Icons.Default.Star, contentDescription = null) }
                )
                // Every click on this tab calls fetchRoomConfig, including a click when it is
                // already selected. The form or error status that results arrives through the view
                // model properties read above.
                Tab(
                    selected = activeTab == 2,
                    onClick = { 
                        activeTab = 2
                        viewModel.fetchRoomConfig()
                    },
                    text = { Text(stringResource(R.string.btn_configure_room)) },
                    icon = { Icon(Icons.Default.Settings, contentDescription = null) }
                )
            }

            // weight(1f) gives the tab body all the height left after the optional banner and the
            // tab row.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (activeTab == 0) {
                    // Save sends the current local subject text. The manager and a chat-click
                    // callback that always passes true as its second argument are handed to the
                    // editor for rendering links.
                    SubjectEditorTab(
                        subject = roomSubject,
                        onValueChange = { roomSubject = it },
                        onSave = { viewModel.updateRoomSubject(roomSubject) },
                        manager = viewModel.xmppManager,
                        onChatClick = { uri -> onChatClick(uri, true) }
                    )
                } else if (activeTab == 1) {
                    // Clear empties the local field first and then sends an empty string to
                    // setPrimaryOwner. Set sends whatever text is in the field.
                    PrimaryOwnerTab(
                        primaryOwnerJid = primaryOwnerJid,
                        onValueChange = { primaryOwnerJid = it },
                        onSet = { viewModel.setPrimaryOwner(primaryOwnerJid) },
                        onClear = { primaryOwnerJid = ""; viewModel.setPrimaryOwner("") }
                    )
                } else if (activeTab == 2) {
                    // Whenever a form is present it is shown, whatever the current status is.
                    if (adHocForm != null) {
                        // The second and third arguments both submit the answer through
                        // submitRoomConfig. The fourth switches back to the subject tab.
                        AdHocForm(
                            adHocForm,
                            { answer -> viewModel.submitRoomConfig(answer) },
                            { answer -> viewModel.submitRoomConfig(answer) },
                            { activeTab = 0 }
                        )
                    } else {
                        // This centered placeholder fills the tab while no config form is
                        // available.
                        Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // Only these three error codes bring up the error panel. Any other
                                // status, including null and success codes such as "ok_subject",
                                // shows the spinner.
                                when (status) {
                                    "err_timeout", "err_forbidden", "err_config" -> {
                                        // The timer icon marks a timeout. Forbidden and config
                                        // failures share the lock icon, tinted at 60% opacity of
                                        // the error color.
                                        Icon(
                                            imageVector = if (status == "err_timeout") Icons.Default.TimerOff else Icons.Default.LockPerson,
                                            contentDescription = null,
                                            modifier = Modifier.size(64.dp),
                                            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.6f)
                                        )
                                        Spacer(Modifier.height(16.dp))
                                        // The message follows the code: "err_forbidden" gives the
                                        // permission text, "err_timeout" gives the timeout text
                                        // and "err_config" falls through to the update-failed
                                        // text.
                                        Text(
                                            text = if (status == "err_forbidden") {
                                                stringResource(R.string.error_no_permission_config)
                                            } else if (status == "err_timeout") {
                                                stringResource(R.string.config_fetch_timeout)
                                            } else {
                                                stringResource(R.string.config_update_failed)
                                            },
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                        Spacer(Modifier.height(24.dp))
                                        // Retry calls fetchRoomConfig again. The panel stays until
                                        // the view model reports a form or a different status.
                                        Button(onClick = { viewModel.fetchRoomConfig() }) { Text(stringResource(R.string.retry)) }
                                    }

                                    else -> {
                                        // The spinner and the discovering text show while the form
                                        // is null and the status is not one of the three errors
                                        // above.
                                        CircularProgressIndicator()
                                        Spacer(Modifier.height(16.dp))
                                        Text(stringResource(R.string.discovering_commands))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
