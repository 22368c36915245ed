/*
 * Renders the signed-in user's own profile page from RosterViewModel state and lets the user
 * switch between a read-only view and an edit mode. The read-only view shows the view model's
 * values directly. Edit mode works on local Compose drafts that are seeded from those values, and
 * the save action pushes the drafts back through updateMyProfile and updatePresence. Picking an
 * image reads its bytes and sends them, together with the current drafts, in one updateMyProfile
 * call. The isEditing flag is the shared switch that decides which values each card shows and
 * whether incoming updates overwrite the drafts, while a separate flag drives the password dialog.
 */
package org.zentadex.talk24.ui.roster

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.util.toUsername

/**
 * Top-level profile screen; onBack is wired to the navigation icon and onOpenMail to the last
 * button in the account card, and all profile reads and writes go through the given
 * rosterViewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    rosterViewModel: RosterViewModel,
    onBack: () -> Unit,
    onOpenMail: () -> Unit
) {
    // Needed for the content resolver that reads the bytes of a picked avatar image.
    val context = LocalContext.current
    // Collected with lifecycle awareness, so recomposition follows new presence and JID values
    // only while the lifecycle is at least started; currentPresence is used without a null check,
    // so the flow's value is non-null.
    val currentPresence by rosterViewModel.currentPresence.collectAsStateWithLifecycle()
    val authenticatedUserJid by rosterViewModel.authenticatedUserJid.collectAsStateWithLifecycle()
    
    // These profile fields are read as plain properties on each recomposition rather than
    // collected as flows like the two values above.
    val myNickname = rosterViewModel.myNickname
    val myBio = rosterViewModel.myBio
    val uiLanguage = rosterViewModel.uiLanguage
    val defaultMucNickname = rosterViewModel.defaultMucNickname
    val passwordChangeMessage = rosterViewModel.passwordChangeMessage
    val profileGender = rosterViewModel.profileGender
    val profileBirthDay = rosterViewModel.profileBirthDay
    val profileBirthMonth = rosterViewModel.profileBirthMonth
    val profileBirthYear = rosterViewModel.profileBirthYear
    val profileInterests = rosterViewModel.profileInterests
    val profileRecoveryEmail = rosterViewModel.profileRecoveryEmail
    
    // Display name: the stored nickname, or else the JID-derived username when the stored one is
    // blank, or else an empty string when no JID is known yet.
    val nickname = myNickname.ifBlank { authenticatedUserJid?.toUsername() ?: "" }
    // Local part of the JID, so "alice@host/res" gives "alice"; a JID with no '@' is kept whole
    // and a null JID gives "".
    val jidUsername = authenticatedUserJid?.substringBefore('@').orEmpty()

    // Plain remember keeps these drafts across recompositions only, so a configuration change such
    // as rotation drops unsaved edits and leaves edit mode.
    var isEditing by remember { mutableStateOf(false) }
    var editNickname by remember { mutableStateOf(myNickname) }
    var editBio by remember { mutableStateOf(myBio) }
    var editPresenceMode by remember { mutableStateOf(currentPresence.mode ?: Presence.Mode.available) }
    var editStatusText by remember { mutableStateOf(currentPresence.status.orEmpty()) }
    var editLanguage by remember { mutableStateOf(uiLanguage) }
    var editMucNickname by remember { mutableStateOf(defaultMucNickname) }
    var editGender by remember { mutableStateOf(profileGender) }
    // Birth parts are edited as text; a stored value of 0 or below means unset and becomes "", so
    // 7 shows as "7" while 0 shows as an empty field.
    var editBirthDay by remember { mutableStateOf(profileBirthDay.takeIf { it > 0 }?.toString().orEmpty()) }
    var editBirthMonth by remember { mutableStateOf(profileBirthMonth.takeIf { it > 0 }?.toString().orEmpty()) }
    var editBirthYear by remember { mutableStateOf(profileBirthYear.takeIf { it > 0 }?.toString().orEmpty()) }
    var editInterests by remember { mutableStateOf(profileInterests) }
    var editRecoveryEmail by remember { mutableStateOf(profileRecoveryEmail) }
    // Controls whether ChangePasswordDialog is composed at the end of this function.
    var showPasswordDialog by remember { mutableStateOf(false) }

    // remember initialisers run only once, so this effect re-seeds the drafts whenever any keyed
    // profile or presence value changes; without it the drafts would keep the values from the
    // first composition.
    LaunchedEffect(
        myNickname,
        myBio,
        currentPresence.mode,
        currentPresence.status,
        uiLanguage,
        defaultMucNickname,
        profileGender,
        profileBirthDay,
        profileBirthMonth,
        profileBirthYear,
        profileInterests,
        profileRecoveryEmail
    ) {
        // Skipped while editing so that a profile or presence update arriving mid-edit does not
        // overwrite what the user is typing.
        if (!isEditing) {
            editNickname = myNickname
            editBio = myBio
            editPresenceMode = currentPresence.mode ?: Presence.Mode.available
            editStatusText = currentPresence.status.orEmpty()
            editLanguage = uiLanguage
            editMucNickname = defaultMucNickname
            editGender = profileGender
            editBirthDay = profileBirthDay.takeIf { it > 0 }?.toString().orEmpty()
            editBirthMonth = profileBirthMonth.takeIf { it > 0 }?.toString().orEmpty()
            editBirthYear = profileBirthYear.takeIf { it > 0 }?.toString().orEmpty()
            editInterests = profileInterests
            editRecoveryEmail = profileRecoveryEmail
        }
    }

    // GetContent hands back null when the user cancels the picker, in which case nothing is sent.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Reads the whole picked file into memory; use closes the stream even if reading
            // throws, and a null stream leaves bytes null so no update is sent.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                // Uploads the avatar together with every current draft, so unsaved field edits are
                // submitted at this moment as well; blank nicknames fall back to the displayed
                // name and unparseable birth parts become 0, but presence mode, status and bio
                // trimming are not passed here, and isEditing stays true.
                rosterViewModel.updateMyProfile(
                    nick = editNickname.ifBlank { nickname },
                    bio = editBio,
                    avatar = bytes,
                    languageCode = editLanguage,
                    mucNick = editMucNickname,
                    gender = editGender,
                    birthDay = editBirthDay.toIntOrNull() ?: 0,
                    birthMonth = editBirthMonth.toIntOrNull() ?: 0,
                    birthYear = editBirthYear.toIntOrNull() ?: 0,
                    interests = editInterests,
                    recoveryEmail = editRecoveryEmail
                )
            }
        }
    }

    // The gradient is drawn on this outer box, and the Scaffold and top bar use transparent
    // colours so that it shows through behind them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.surface,
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.05f),
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            // Navigation icon that hands control back through onBack without
                            // touching any drafts.
                            Icon(Icons.Default.MeetingRoom, contentDescription = null)
                        }
                    },
                    actions = {
                        if (isEditing) {
                            // Save action: a blank nickname falls back to the displayed name, bio
                            // and status are trimmed, and a status that is blank after trimming
                            // becomes null, so "  " is sent as null. The presence pair is passed
                            // both inside updateMyProfile and again through updatePresence, and
                            // edit mode is then left so that later key changes resync the drafts.
                            IconButton(onClick = {
                                val nick = editNickname.ifBlank { nickname }
                                val bio = editBio.trim()
                                
                                rosterViewModel.updateMyProfile(
                                    nick = nick,
                                    bio = bio,
                                    languageCode = editLanguage,
                                    mucNick = editMucNickname,
                                    gender = editGender,
                                    birthDay = editBirthDay.toIntOrNull() ?: 0,
                                    birthMonth = editBirthMonth.toIntOrNull() ?: 0,
                                    birthYear = editBirthYear.toIntOrNull() ?: 0,
                                    interests = editInterests,
                                    recoveryEmail = editRecoveryEmail,
                                    presenceMode = editPresenceMode,
                                    status = editStatusText.trim().ifBlank { null }
                                )

                                // Update presence status
                                rosterViewModel.updatePresence(editPresenceMode, editStatusText.trim().ifBlank { null })
                                
                                isEditing = false
                            }) {
                                // Icon for the save action, shown only while editing.
                                Icon(Icons.Default.Badge, contentDescription = null)
                            }
                        } else {
                            // Entering edit mode copies the current values into every draft first,
                            // because drafts changed in an earlier edit session keep their values
                            // after saving until a keyed value changes.
                            IconButton(onClick = {
                                // Pre-fill edit states
                                editNickname = myNickname; editBio = myBio
                                editPresenceMode = currentPresence.mode ?: Presence.Mode.available
                                editStatusText = currentPresence.status.orEmpty()
                                editLanguage = uiLanguage; editMucNickname = defaultMucNickname
                                editGender = profileGender
                                editBirthDay = profileBirthDay.takeIf { it > 0 }?.toString().orEmpty()
                                editBirthMonth = profileBirthMonth.takeIf { it > 0 }?.toString().orEmpty()
                                editBirthYear = profileBirthYear.takeIf { it > 0 }?.toString().orEmpty()
                                editInterests = profileInterests
                                editRecoveryEmail = profileRecoveryEmail
                                isEditing = true
                            }) {
                                // Icon for entering edit mode, shown only in the read-only view.
                                Icon(Icons.Default.MarkEmailRead, contentDescription = null)
                            }
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
                )
            },
            containerColor = Color.Transparent
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // HERO HEADER
                Box(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Hero header: the avatar, then either the nickname field or the display name
                    // and handle, centred in one column.
                    Column(
                        modifier = Modifier.padding(vertical = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // BottomEnd alignment places the picker badge over the lower-right corner
                        // of the avatar.
                        Box(contentAlignment = Alignment.BottomEnd) {
                            // The avatar comes straight from the view model and is drawn at 110dp,
                            // with the nickname passed in alongside it.
                            AvatarImage(rosterViewModel.myAvatar, nickname, Modifier, 110.dp)
                            
                            // Only the edit view offers the image picker.
                            if (isEditing) {
                                // Launches the system content picker filtered to image MIME types,
                                // and the result is handled by the launcher callback above.
                                Surface(
                                    onClick = { launcher.launch("image/*") },
                                    modifier = Modifier.size(36.dp),
                                    shape = CircleShape,
                                    color = MaterialTheme.colorScheme.primary,
                                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.surface)
                                ) {
                                    Icon(Icons.Default.Badge, contentDescription = null)
                                }
                            }
                        }

                        // Gap between the avatar and the name below it.
                        Spacer(Modifier.height(16.dp))
                        
                        if (isEditing) {
                            // Nickname draft field, fixed at 260dp wide and kept to a single line.
                            OutlinedTextField(
                                value = editNickname,
                                onValueChange = { editNickname = it },
                                modifier = Modifier.width(260.dp),
                                label = { Text("") },
                                shape = RoundedCornerShape(12.dp),
                                singleLine = true
                            )
                        } else {
                            // Falls back to the default_nickname string resource when both the
                            // stored nickname and the JID-derived name are blank.
                            Text(
                                text = nickname.ifBlank { stringResource(R.string.default_nickname) },
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Black,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Handle line, built from the JID local part; it renders as just "@"
                            // while no JID is known.
                            Text(
                                text = "@$jidUsername",
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // STATUS SECTION
                ProfilePresenceCard(
                    currentPresence = currentPresence,
                    isEditing = isEditing,
                    editPresenceMode = editPresenceMode,
                    editStatusText = editStatusText,
                    onModeChange = { editPresenceMode = it },
                    onStatusChange = { editStatusText = it }
                )

                // ABOUT SECTION
                ProfileAboutCard(
                    myBio = myBio,
                    isEditing = isEditing,
                    editBio = editBio,
                    onBioChange = { editBio = it }
                )

                // Shows drafts while editing and stored values otherwise. Input is filtered to
                // digits and capped at 2 characters for day and month and 4 for year, so "1a9x95"
                // becomes "1995" and "312" becomes "31". No range check happens here.
                ProfileIdentityCard(
                    isEditing = isEditing,
                    gender = if (isEditing) editGender else profileGender,
                    birthDay = if (isEditing) editBirthDay else profileBirthDay.takeIf { it > 0 }?.toString().orEmpty(),
                    birthMonth = if (isEditing) editBirthMonth else profileBirthMonth.takeIf { it > 0 }?.toString().orEmpty(),
                    birthYear = if (isEditing) editBirthYear else profileBirthYear.takeIf { it > 0 }?.toString().orEmpty(),
                    interests = if (isEditing) editInterests else profileInterests,
                    onGenderChange = { editGender = it },
                    onBirthDayChange = { editBirthDay = it.filter { c -> c.isDigit() }.take(2) },
                    onBirthMonthChange = { editBirthMonth = it.filter { c -> c.isDigit() }.take(2) },
                    onBirthYearChange = { editBirthYear = it.filter { c -> c.isDigit() }.take(4) },
                    onInterestToggle = { interest ->
                        editInterests = if (editInterests.contains(interest)) {
                            // Toggling removes an interest that is present; otherwise it is
                            // appended, deduplicated and cut to five. With five already chosen,
                            // the new sixth entry is dropped by take(5), so adding has no effect.
                            editInterests - interest
                        } else {
                            (editInterests + interest).distinct().take(5)
                        }
                    }
                )

                // MUC IDENTITY
                GlassyProfileCard {
                    // Room identity card: a header row followed by either the editable room
                    // nickname or its read-only row.
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Header icon for the room card, tinted with the primary colour at 60%
                            // alpha.
                            Icon(Icons.Default.MeetingRoom, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f))
                            Spacer(Modifier.width(12.dp))
                            // Header title for the room card, taken from the room_management_title
                            // resource.
                            Text(stringResource(R.string.room_management_title), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
                        }
                        // Only edit mode exposes the default room nickname as a field.
                        if (isEditing) {
                            // Single-line draft field for the default room nickname, filling the
                            // card width.
                            OutlinedTextField(value = editMucNickname, onValueChange = { editMucNickname = it }, modifier = Modifier.fillMaxWidth(), label = { Text("") }, shape = RoundedCornerShape(12.dp), singleLine = true)
                        } else {
                            // Read-only view falls back to the display nickname when no default
                            // room nickname is stored.
                            ProfileInfoRow(Icons.Default.Badge, stringResource(R.string.default_nickname_label), defaultMucNickname.ifBlank { nickname })
                        }
                    }
                }

                // Shows the draft language while editing and the stored one otherwise; changes are
                // kept only as a draft until saved.
                ProfileLanguageCard(
                    uiLanguage = if (isEditing) editLanguage else uiLanguage,
                    isEditing = isEditing,
                    onLanguageChange = { editLanguage = it }
                )

                // SECURITY (XMPP ACCOUNT)
                GlassyProfileCard {
                    // Account card: the account name, the recovery email, the password button, any
                    // password result message and the mail button.
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Section title from the profile_account_title resource.
                        Text(stringResource(R.string.profile_account_title), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
                        
                        // The account label is built by inserting the app_name resource into the
                        // app_account_label format, and the value shown is the JID local part.
                        ProfileInfoRow(Icons.Default.AlternateEmail, stringResource(R.string.app_account_label, stringResource(R.string.app_name)), jidUsername)
                        
                        // Only edit mode lets the recovery email be changed.
                        if (isEditing) {
                            // Recovery email draft field; input is cut to 120 characters on every
                            // change, so pasted longer text is truncated rather than rejected.
                            OutlinedTextField(
                                value = editRecoveryEmail,
                                onValueChange = { editRecoveryEmail = it.take(120) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("") },
                                supportingText = { Text("") },
                                shape = RoundedCornerShape(12.dp),
                                singleLine = true
                            )
                        } else {
                            // Falls back to the profile_not_set string when no recovery email is
                            // stored.
                            ProfileInfoRow(
                                Icons.Default.MarkEmailRead,
                                stringResource(R.string.recovery_email_label),
                                profileRecoveryEmail.ifBlank { stringResource(R.string.profile_not_set) }
                            )
                        }
                        
                        // Only opens the dialog; the password change itself is requested from the
                        // dialog's confirm callback.
                        OutlinedButton(
                            onClick = { showPasswordDialog = true },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("") }
                        
                        // Shown for as long as the view model holds a message, even after the
                        // dialog is closed, until clearPasswordChangeMessage resets it.
                        if (passwordChangeMessage != null) {
                            // The password result message is shown in bold primary-coloured small
                            // text.
                            Text(
                                text = passwordChangeMessage,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }

                        // Hands navigation to the caller through onOpenMail and saves no drafts on
                        // the way out.
                        Button(
                            onClick = {
                                onOpenMail()
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                contentColor = MaterialTheme.colorScheme.primary
                            ),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                        ) { Text("") }
                    }
                }

                // Bottom spacing so the last card does not sit flush against the end of the scroll
                // area.
                Spacer(Modifier.height(32.dp))
            }
        }
    }

    // Composed outside the Box and Scaffold, and present only while showPasswordDialog is true.
    if (showPasswordDialog) {
        // Dismissing closes the dialog and clears the stored message so that an old result does
        // not reappear next time; confirm forwards the old, new and confirmation strings unchanged
        // and does not reset showPasswordDialog here, while the current message is passed in for
        // display inside the dialog.
        ChangePasswordDialog(
            onDismiss = { 
                showPasswordDialog = false
                rosterViewModel.clearPasswordChangeMessage()
            },
            onConfirm = { old, new, confirm ->
                rosterViewModel.changePassword(old, new, confirm)
            },
            message = passwordChangeMessage
        )
    }
}
