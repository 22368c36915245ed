/*
 * Builds the room administration screen: a banner showing the outcome of the latest room action,
 * and four tabs for the subject, the primary owner, the room profile and the room configuration
 * form. RoomConfigScreen keeps each tab's draft values in local Compose state and passes them to
 * stateless tab composables. Those tabs report edits and button presses back through callbacks.
 * The callbacks call ChatViewModel methods, and the view model's roomDirectory flow,
 * roomActionStatus code and roomConfigForm flow back into the screen on recomposition. The
 * configuration form is requested only when the Config tab is tapped or Retry is pressed, and that
 * tab shows a spinner, an error or the form depending on what has arrived.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.components.RichContentText
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LockPerson
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TimerOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.admin.AdHocForm
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.util.toUsername

/**
 * Room configuration screen with tabs for the subject, the primary owner,
 * the room profile and the room configuration form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomConfigScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit
) {
    // roomDirectory is collected with lifecycle awareness, so collection pauses while the screen
    // is below the started state. roomActionStatus and roomConfigForm are read straight off the
    // view model on each recomposition instead of being collected.
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    val roomActionStatus = viewModel.roomActionStatus
    val roomConfigForm = viewModel.roomConfigForm

    // Draft values are held with remember, so they last only while this composable stays in
    // composition and are not saved across recreation. selectedTab indexes the four tabs, 0 to 3,
    // in TabRow order.
    var selectedTab by remember { mutableIntStateOf(0) }
    var roomSubject by remember { mutableStateOf("") }
    var primaryOwnerJid by remember { mutableStateOf("") }
    var roomAvatarUrl by remember { mutableStateOf("") }
    // requestPrimaryOwner only drives the Profile tab checkbox. Its true value is never sent to
    // the view model.
    var requestPrimaryOwner by remember { mutableStateOf(false) }

    // Seeds the subject draft from the directory only while the draft is blank, so a server update
    // does not replace text the user has typed. Example: with an empty draft, subject "Welcome"
    // arrives and the draft becomes "Welcome". If the subject later changes to "News" while the
    // draft holds "Welcome!", the draft is kept. A null subject seeds an empty string.
    LaunchedEffect(roomDirectory.subject) {
        if (roomSubject.isBlank()) roomSubject = roomDirectory.subject ?: ""
    }
    // Same blank-only rule as the subject: a JID already typed into the Owner tab survives later
    // directory updates.
    LaunchedEffect(roomDirectory.primaryOwnerJid) {
        if (primaryOwnerJid.isBlank()) primaryOwnerJid = roomDirectory.primaryOwnerJid ?: ""
    }
    // Unlike the two effects above, the avatar draft is replaced every time the directory's
    // avatarUrl changes, even if the user has edited the field in between.
    LaunchedEffect(roomDirectory.avatarUrl) {
        roomAvatarUrl = roomDirectory.avatarUrl
    }

    // Maps the view model's single status code to a localized banner text. The same field carries
    // every room action's result, so the banner shows whatever ran last, including kick, ban and
    // audio stage outcomes that this screen never triggers. Null or any unlisted code yields an
    // empty string, which hides the banner.
    val actionMessage = when (roomActionStatus) {
        "ok_kick" -> stringResource(R.string.kick_success)
        "ok_ban" -> stringResource(R.string.ban_success)
        "ok_mute" -> stringResource(R.string.mute_success)
        "ok_unban" -> stringResource(R.string.unban_success)
        "ok_unmute" -> stringResource(R.string.unmute_success)
        "ok_nickname" -> stringResource(R.string.nickname_update_success)
        "ok_grant_admin" -> stringResource(R.string.grant_admin_success)
        "ok_revoke_admin" -> stringResource(R.string.revoke_admin_success)
        "ok_grant_owner" -> stringResource(R.string.grant_owner_success)
        "ok_revoke_owner" -> stringResource(R.string.revoke_owner_success)
        "ok_grant_member" -> stringResource(R.string.grant_member_success)
        "ok_revoke_member" -> stringResource(R.string.revoke_member_success)
        "ok_invite" -> stringResource(R.string.invite_sent_success)
        "ok_subject" -> stringResource(R.string.subject_update_success)
        "ok_room_profile" -> stringResource(R.string.room_profile_update_success)
        "ok_config" -> stringResource(R.string.config_update_success)
        "ok_audio_stage_request" -> stringResource(R.string.audio_stage_request_sent)
        "ok_audio_stage_invite" -> stringResource(R.string.audio_stage_invited)
        "ok_audio_stage_approve" -> stringResource(R.string.audio_stage_request_approved)
        "ok_audio_stage_leave" -> stringResource(R.string.audio_stage_left)
        "ok_audio_stage_clear" -> stringResource(R.string.audio_stage_seat_cleared)
        "ok_audio_stage_live" -> stringResource(R.string.audio_stage_live_started)
        "ok_audio_stage_stop" -> stringResource(R.string.audio_stage_live_stopped)
        "ok_audio_stage" -> stringResource(R.string.audio_stage_saved)
        "err_kick" -> stringResource(R.string.kick_failed)
        "err_ban" -> stringResource(R.string.ban_failed)
        "err_mute" -> stringResource(R.string.mute_failed)
        "err_unban" -> stringResource(R.string.unban_failed)
        "err_unmute" -> stringResource(R.string.unmute_failed)
        "err_nickname" -> stringResource(R.string.nickname_update_failed)
        "err_grant_admin" -> stringResource(R.string.grant_admin_failed)
        "err_revoke_admin" -> stringResource(R.string.revoke_admin_failed)
        "err_grant_owner" -> stringResource(R.string.grant_owner_failed)
        "err_revoke_owner" -> stringResource(R.string.revoke_owner_failed)
        "err_grant_member" -> stringResource(R.string.grant_member_failed)
        "err_revoke_member" -> stringResource(R.string.revoke_member_failed)
        "err_invite" -> stringResource(R.string.invite_sent_failed)
        "err_subject" -> stringResource(R.string.subject_update_failed)
        "err_room_profile" -> stringResource(R.string.room_profile_update_failed)
        "err_config" -> stringResource(R.string.config_update_failed)
        "err_audio_stage" -> stringResource(R.string.audio_stage_action_failed)
        "err_forbidden" -> stringResource(R.string.error_no_permission_config)
        "err_timeout" -> stringResource(R.string.config_fetch_timeout)
        else -> ""
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.room_admin_tools_title))
                        // The second title line shows the current room's JID passed through
                        // toUsername, under the fixed tools title.
                        Text(
                            text = toUsername(viewModel.contactJid),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                windowInsets = WindowInsets.statusBars
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The banner appears only for a mapped code. Its colour keys on the "ok_" prefix:
            // "ok_subject" gets primaryContainer, while every "err_" code, including
            // "err_timeout", falls to errorContainer.
            if (actionMessage.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (roomActionStatus?.startsWith("ok_") == true) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.errorContainer
                ) {
                    Text(
                        text = actionMessage,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Tab order must match the indexes in the when block below: 0 Subject, 1 Owner, 2
            // Profile, 3 Config. The tab labels are literal strings, not resources.
            TabRow(selectedTabIndex = selectedTab) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text("Subject") },
                    icon = { Icon(Icons.Default.Edit, contentDescription = null) }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text("Owner") },
                    icon = { Icon(Icons.Default.Person, contentDescription = null) }
                )
                Tab(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    text = { Text("Profile") },
                    icon = { Icon(Icons.Default.AccountCircle, contentDescription = null) }
                )
                // Tapping Config calls fetchRoomConfig on every tap, even when the tab is already
                // selected. None of the other tabs fetch anything.
                Tab(
                    selected = selectedTab == 3,
                    onClick = {
                        selectedTab = 3
                        viewModel.fetchRoomConfig()
                    },
                    text = { Text("Config") },
                    icon = { Icon(Icons.Default.Settings, contentDescription = null) }
                )
            }

            // weight(1f) gives the tab content all the height left after the banner and tab row.
            // Each tab's fillMaxSize and vertical scroll then work within that space.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when (selectedTab) {
                    // Subject edits change only the local draft, and the view model receives the
                    // text only when Save is pressed. Chats opened from the preview are passed on
                    // with true as the second argument of onChatClick.
                    0 -> SubjectEditorTab(
                        subject = roomSubject,
                        onValueChange = { roomSubject = it },
                        onSave = { viewModel.updateRoomSubject(roomSubject) },
                        manager = viewModel.xmppManager,
                        onChatClick = { jid -> onChatClick(jid, true) }
                    )
                    // Set sends the typed JID unchanged. Clear empties the field first and then
                    // sends an empty string, which is the same call Set makes when the field is
                    // blank.
                    1 -> PrimaryOwnerTab(
                        primaryOwnerJid = primaryOwnerJid,
                        onValueChange = { primaryOwnerJid = it },
                        onSet = { viewModel.setPrimaryOwner(primaryOwnerJid) },
                        onClear = {
                            primaryOwnerJid = ""
                            viewModel.setPrimaryOwner("")
                        }
                    )
                    // The checkbox state combines the local request with
                    // roomDirectory.isPrimaryOwner. Checking only flips the local flag. Unchecking
                    // also calls setPrimaryOwner with an empty string, the same call as the Owner
                    // tab's Clear.
                    2 -> RoomProfileTab(
                        roomAvatarUrl = roomAvatarUrl,
                        requestPrimaryOwner = requestPrimaryOwner,
                        isPrimaryOwner = roomDirectory.isPrimaryOwner,
                        onAvatarUrlChange = { roomAvatarUrl = it },
                        onPrimaryOwnerChange = { flag ->
                            requestPrimaryOwner = flag
                            if (!flag) {
                                viewModel.setPrimaryOwner("")
                            }
                        },
                        onUpdateAvatarUrl = { viewModel.setRoomAvatarUrl(roomAvatarUrl) }
                    )
                    // Shows the form once roomConfigForm is non-null. Until then, it shows either
                    // an error with a retry button or a spinner.
                    3 -> {
                        if (roomConfigForm != null) {
                            // Both the next and complete actions go to submitRoomConfig, so a
                            // multi-step form is submitted at each step. Cancel only switches back
                            // to the Subject tab and does not clear the form.
                            AdHocForm(
                                form = roomConfigForm,
                                onNext = { viewModel.submitRoomConfig(it) },
                                onComplete = { viewModel.submitRoomConfig(it) },
                                onCancel = { selectedTab = 0 }
                            )
                        } else {
                            Box(
                                modifier = Modifier.fillMaxSize().padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Only these three codes count as a config failure. Any other
                                    // status, such as null or an "err_kick" left from an earlier
                                    // action, shows the spinner while the form is still null.
                                    val isError = roomActionStatus == "err_forbidden" ||
                                        roomActionStatus == "err_timeout" ||
                                        roomActionStatus == "err_config"
                                    if (isError) {
                                        // "err_timeout" gets the timer icon; "err_forbidden" and
                                        // "err_config" share the lock icon. The message texts
                                        // match the banner's texts for the same codes.
                                        Icon(
                                            if (roomActionStatus == "err_timeout") Icons.Default.TimerOff
                                            else Icons.Default.LockPerson,
                                            contentDescription = null,
                                            modifier = Modifier.size(64.dp),
                                            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.6f)
                                        )
                                        Spacer(modifier = Modifier.height(16.dp))
                                        Text(
                                            text = when (roomActionStatus) {
                                                "err_forbidden" -> stringResource(R.string.error_no_permission_config)
                                                "err_timeout" -> stringResource(R.string.config_fetch_timeout)
                                                else -> stringResource(R.string.config_update_failed)
                                            },
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                        Spacer(modifier = Modifier.height(24.dp))
                                        // Retry issues the same fetch as tapping the Config tab.
                                        // The status code stays as it is until the view model
                                        // changes it, so the error view remains until then.
                                        Button(onClick = { viewModel.fetchRoomConfig() }) {
                                            Text(stringResource(R.string.retry))
                                        }
                                    } else {
                                        CircularProgressIndicator()
                                        Spacer(modifier = Modifier.height(16.dp))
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

/**
 * Stateless editor for the primary owner JID. The text and both actions come from the caller,
 * which keeps the value across tab switches because the draft lives in RoomConfigScreen.
 */
@Composable
private fun PrimaryOwnerTab(
    primaryOwnerJid: String,
    onValueChange: (String) -> Unit,
    onSet: () -> Unit,
    onClear: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            stringResource(R.string.primary_owner_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.primary_owner_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))
        
        // singleLine keeps the JID on one line. The placeholder is a literal example address, not
        // a resource, and it is shown only while the field is empty.
        OutlinedTextField(
            value = primaryOwnerJid,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.jid_label)) },
            placeholder = { Text("alice@example.com") },
            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        
        Spacer(Modifier.height(16.dp))
        
        // Both buttons take weight(1f), so they split the row width equally after the 12 dp gap.
        // Clear sits on the left and Set on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = onClear,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(stringResource(R.string.btn_disband_owner))
            }
            Button(
                onClick = onSet,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(stringResource(R.string.btn_set_owner))
            }
        }
    }
}

/**
 * Stateless editor: the subject text lives in the caller, and every edit, toolbar action and save
 * goes through the callbacks. manager and onChatClick are used only by the preview.
 */
@Composable
private fun SubjectEditorTab(
    subject: String,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit,
    manager: XmppManager,
    onChatClick: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top
    ) {
        Text(stringResource(R.string.room_subject_format_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.room_subject_primary_owner_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))

        // Formatting toolbar
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            tonalElevation = 2.dp
        ) {
            // The toolbar row scrolls horizontally so all six buttons stay reachable when they are
            // wider than the screen.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each toolbar action appends to the end of the current subject rather than at the
                // cursor, because only the string is passed in. The new text goes through
                // onValueChange exactly like typed input, so nothing is sent to the server.
                EditorToolButton(Icons.Default.FormatBold, stringResource(R.string.format_decoration)) {
                    onValueChange("$subject✿ ")
                }
                EditorToolButton(Icons.Default.HorizontalRule, stringResource(R.string.format_divider)) {
                    // Appends a line break, 30 hyphens and another line break. Example: "Hi"
                    // becomes "Hi", a newline, thirty dashes and a trailing newline.
                    onValueChange("$subject\n" + "-".repeat(30) + "\n")
                }
                EditorToolButton(Icons.Default.Link, stringResource(R.string.format_link)) {
                    // Appends only the scheme prefix, leaving the user to type the rest of the
                    // address.
                    onValueChange("${subject}https://")
                }
                EditorToolButton(Icons.Default.Favorite, stringResource(R.string.format_heart)) {
                    onValueChange("${subject}❤")
                }
                EditorToolButton(Icons.Default.Star, stringResource(R.string.format_star)) {
                    onValueChange("${subject}⭐")
                }
                EditorToolButton(Icons.Default.DeleteSweep, stringResource(R.string.format_clear)) {
                    // Empties the local draft only. The room subject stays unchanged until Save is
                    // pressed.
                    onValueChange("")
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        
        // heightIn(min = 150.dp) keeps the multi-line field tall when empty and lets it grow with
        // its content inside the scrolling column.
        OutlinedTextField(
            value = subject,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp),
            placeholder = { Text(stringResource(R.string.room_subject_placeholder)) },
            singleLine = false,
            shape = RoundedCornerShape(12.dp)
        )
        
        Spacer(Modifier.height(24.dp))
        
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text(stringResource(R.string.btn_update_subject))
        }
        
        Spacer(Modifier.height(32.dp))
        
        // Preview Section
        Text(stringResource(R.string.quick_preview), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        // The preview box uses a fixed two-colour gradient and yellow text regardless of the app
        // theme. It is clipped to the same 12 dp corners as the fields above.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF6A1B9A), Color(0xFF1565C0))))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Renders the current unsaved draft, not the room's saved subject. ifBlank also treats
            // whitespace-only text as blank, so "   " previews as "...". isSubject is passed as
            // true for subject-style rendering.
            RichContentText(
                text = subject.ifBlank { "..." },
                xmppManager = manager,
                onChatClick = onChatClick,
                textColor = Color.Yellow,
                fontSize = 16f,
                isSubject = true
            )
        }
    }
}

/**
 * Toolbar button. The description becomes the icon's content description for accessibility, and
 * the icon is drawn at 20 dp inside the IconButton's larger touch target.
 */
@Composable
private fun EditorToolButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(imageVector = icon, contentDescription = description, modifier = Modifier.size(20.dp))
    }
}

/**
 * Room profile tab: the room avatar URL and the request to act as primary owner. State lives in
 * the caller; edits and the save go through the callbacks.
 */
@Composable
private fun RoomProfileTab(
    roomAvatarUrl: String,
    requestPrimaryOwner: Boolean,
    isPrimaryOwner: Boolean,
    onAvatarUrlChange: (String) -> Unit,
    onPrimaryOwnerChange: (Boolean) -> Unit,
    onUpdateAvatarUrl: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top
    ) {
        Text(stringResource(R.string.room_profile_desc), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = roomAvatarUrl,
            onValueChange = onAvatarUrlChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mix_channel_avatar_url)) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box shows checked whenever the user is already primary owner, whatever
            // requestPrimaryOwner holds. A tap passes the negated displayed state. Example:
            // isPrimaryOwner true and request false shows checked. A tap then calls
            // onPrimaryOwnerChange(false), which makes the caller send setPrimaryOwner(""). The
            // box stays checked until the directory reports a change.
            Checkbox(checked = requestPrimaryOwner || isPrimaryOwner, onCheckedChange = onPrimaryOwnerChange)
            Text(stringResource(R.string.room_profile_primary_owner_only), style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        // Save sends only the avatar URL through the caller. The checkbox acts on its own as soon
        // as it is toggled, not on Save.
        Button(onClick = onUpdateAvatarUrl, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Text(stringResource(R.string.save_button))
        }
    }
}
