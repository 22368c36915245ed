package org.zentadex.talk24.ui.roster

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jivesoftware.smack.packet.Presence
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.components.SoftDetailsPanel
import org.zentadex.talk24.ui.components.UserDetailsHero
import org.zentadex.talk24.util.toUsername

val contactDetailsTitleLambda: (@Composable () -> Unit) = @Composable {
    Text(
        text = stringResource(R.string.contact_details_title),
        fontWeight = FontWeight.Black,
    )
}

/**
 * The AutoMirrored variant flips the arrow in right-to-left layouts.
 */
val contactDetailsBackIconLambda: (@Composable () -> Unit) = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
    )
}

/**
 * Icon stacked over its label, both in the error color so the removal reads as destructive.
 */
val removeContactContentLambda: (@Composable () -> Unit) = @Composable {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(12.dp),
    ) {
        // No content description, because the label below already names the action for screen
        // readers.
        Icon(
            Icons.Default.DeleteForever,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(24.dp),
        )
        // A small 4 dp gap keeps the icon visually tied to its label.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.remove_contact_button),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The LazyItemScope receiver lets this be passed directly as the content of a LazyColumn item.
 */
val contactDetailsSpacerItemLambda: (@Composable LazyItemScope.() -> Unit) = @Composable {
    Spacer(modifier = Modifier.height(40.dp))
}

/**
 * The error color matches the remove icon and label above, so every removal control reads the
 * same.
 */
val removeButtonLambda: (@Composable RowScope.() -> Unit) = @Composable {
    Text(
        stringResource(R.string.remove_button),
        color = MaterialTheme.colorScheme.error
    )
}

val cancelButtonLambda: (@Composable RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.cancel_button))
}

val removeContactConfirmationTitleLambda: (@Composable () -> Unit) = @Composable {
    Text(stringResource(R.string.remove_contact_confirmation_title))
}

/**
 * Details screen for one contact. It reads the roster, pending subscription requests and the block
 * list from xmppManager, and still renders when the contact is not in the roster.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactDetailsScreen(
    jid: String,
    xmppManager: XmppManager,
    onBack: () -> Unit
) {
    val roster by xmppManager.rosterFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    // Matches the whole JID string ignoring case. The result is null when the contact is not in
    // the roster, which triggers the fallbacks below.
    val contact = remember(roster, jid) { roster.find { it.jid.toString().equals(jid, ignoreCase = true) } }
    val subscriptionRequests by xmppManager.subscriptionRequests.collectAsStateWithLifecycle()
    val blockedJids by xmppManager.blockedJids.collectAsStateWithLifecycle()
    // The block list is checked with the resource stripped and the JID lowercased, so only entries
    // stored as lowercase bare JIDs match. For example, "Ann@Host/phone" is looked up as
    // "ann@host".
    val isBlocked = remember(blockedJids, jid) { blockedJids.contains(jid.substringBefore('/').lowercase()) }
    val hasSubscriptionRequest = remember(subscriptionRequests, jid) {
        // Compares the whole string ignoring case, with no resource stripping, unlike the block
        // check above.
        subscriptionRequests.any { it.toString().equals(jid, ignoreCase = true) }
    }

    // Without a roster entry, the name falls back to the username derived from the JID, and
    // presence to unavailable.
    val name = contact?.name ?: toUsername(jid)
    val presenceType = contact?.presenceType ?: Presence.Type.unavailable
    val presenceMode = contact?.presenceMode
    val statusText = contact?.statusText ?: ""
    // The toggle states below are keyed on this value, so a different controls value replaces any
    // local switch edits.
    val controls = xmppManager.getConversationControl(jid, false)
    // Local copies let a switch flip immediately, while the change is also written through
    // xmppManager.
    var muteNotifications by remember(controls) { mutableStateOf(controls.muteNotifications) }
    var muteMessages by remember(controls) { mutableStateOf(controls.muteMessages) }
    var muteCalls by remember(controls) { mutableStateOf(controls.muteCalls) }
    var blockCalls by remember(controls) { mutableStateOf(controls.blockCalls) }
    var showRemoveConfirmation by remember { mutableStateOf(false) }
    // Null until the avatar loads. It reloads when jid changes.
    val avatarBytes by produceState<ByteArray?>(initialValue = null, jid) {
        value = xmppManager.getAvatar(jid)
    }
    // Not keyed on jid, so after a jid change the previous bio stays visible until the effect
    // below replaces it.
    var bio by remember { mutableStateOf("") }
    LaunchedEffect(jid) {
        // A missing vCard or DESC field gives "", which hides the bio block.
        bio = xmppManager.getVCard(jid)?.getField("DESC") ?: ""
    }
    // Level info is requested from the contact's server through an ad-hoc command; failures leave it empty
    val levelInfo by produceState<ContactLevelInfo?>(initialValue = null, jid) {
        // The command target is the text after '@', or "" when the JID has no '@'.
        val store = jid.substringAfter("@", "")
        // Any failure, from the command or from parsing, yields null. The hero then gets null
        // level and tier.
        value = runCatching {
            parseContactLevelInfo(
                xmppManager.executeAdHocCommand(
                    store,
                    "talk24-store/level-status",
                    mapOf("user" to listOf(jid.substringBefore("/")))
                )
            )
        }.getOrNull()
    }
    // Captured here because the clipboard callback below runs outside composition and cannot read
    // LocalContext.
    val context = LocalContext.current

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = contactDetailsTitleLambda,
                navigationIcon = {
                    IconButton(onClick = onBack, content = contactDetailsBackIconLambda)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Drawn first so the gradient sits behind the list. The Scaffold and top bar are
            // transparent to let it show through.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f),
                                MaterialTheme.colorScheme.surface
                            )
                        )
                    )
            )
            // The Scaffold padding keeps the first item below the top bar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header with Avatar
                item {
                    Spacer(Modifier.height(24.dp))
                    UserDetailsHero(
                        name,
                        toUsername(jid),
                        avatarBytes,
                        presenceType,
                        presenceMode,
                        levelInfo?.level,
                        levelInfo?.tier,
                        Modifier.fillMaxWidth(),
                        stringResource(R.string.contact_details_title),
                        Icons.Default.Person,
                        MaterialTheme.colorScheme.secondary,
                        {
                            // Copies the username form of the JID, not the full JID, then confirms
                            // with a toast.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("username", toUsername(jid))
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(context, context.getString(R.string.copy_to_clipboard_success), Toast.LENGTH_SHORT).show()
                        }
                    )
                }

                item {
                    // The item is always present. The spacer and card appear only while a request
                    // from this JID is pending.
                    if (hasSubscriptionRequest) {
                        Spacer(Modifier.height(20.dp))
                        PendingContactRequestCard(
                            onAccept = {
                                xmppManager.acceptSubscription(JidCreate.from(jid))
                            },
                            onReject = {
                                xmppManager.rejectSubscription(JidCreate.from(jid))
                            }
                        )
                    }
                }

                // Presence Section
                item {
                    Spacer(Modifier.height(20.dp))
                    SoftDetailsPanel(
                        title = stringResource(R.string.presence_info_title),
                        icon = Icons.Default.Info,
                    ) {
                        // Mode is only consulted when the type is available. Any other type,
                        // including the unavailable fallback, shows offline. A null or unlisted
                        // mode while available shows the generic online label.
                        val label = if (presenceType == Presence.Type.available) {
                            when (presenceMode) {
                                Presence.Mode.chat -> stringResource(R.string.mode_chat)
                                Presence.Mode.away -> stringResource(R.string.mode_away)
                                Presence.Mode.xa -> stringResource(R.string.mode_xa)
                                Presence.Mode.dnd -> stringResource(R.string.mode_dnd)
                                else -> stringResource(R.string.online_status)
                            }
                        } else {
                            stringResource(R.string.offline_status)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                stringResource(R.string.status_label, ""),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                text = label,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // A blank status, including the "" fallback, hides the bubble and its
                        // spacer.
                        if (statusText.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                            ) {
                                Row(
                                    modifier = Modifier.padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.ChatBubble,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    Text(
                                        text = statusText,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        // Hidden when the vCard had no description.
                        if (bio.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                text = stringResource(R.string.bio_label),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = bio,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                item {
                    Spacer(Modifier.height(20.dp))
                    ContactTogglePanel(
                        title = stringResource(R.string.notification_settings_title),
                        icon = Icons.Default.NotificationsActive,
                        accentColor = MaterialTheme.colorScheme.primary,
                        accentSurfaceColor = Color.White.copy(alpha = 0.1f)
                    ) {
                        // Each change writes both mute flags, taking the other one from current
                        // local state, so the pair is always saved together.
                        NotificationToggle(
                            label = stringResource(R.string.mute_notifications_label),
                            description = stringResource(R.string.mute_notifications_desc),
                            checked = muteNotifications,
                            onCheckedChange = {
                                muteNotifications = it
                                xmppManager.updateConversationControl(jid, false, it, muteMessages)
                            }
                        )
                        ContactToggleDivider()
                        // Sends the current notification flag alongside the new message flag.
                        NotificationToggle(
                            label = stringResource(R.string.mute_messages_label),
                            description = stringResource(R.string.mute_all_messages_desc),
                            checked = muteMessages,
                            onCheckedChange = {
                                muteMessages = it
                                xmppManager.updateConversationControl(jid, false, muteNotifications, it)
                            }
                        )
                    }
                }

                item {
                    Spacer(Modifier.height(20.dp))
                    ContactTogglePanel(
                        title = stringResource(R.string.voice_call_contact_controls_title),
                        icon = Icons.Default.Call,
                        accentColor = MaterialTheme.colorScheme.primary,
                        accentSurfaceColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                    ) {
                        // Calls use a separate update method, but the same pattern: both call
                        // flags are sent on every change.
                        NotificationToggle(
                            label = stringResource(R.string.voice_call_mute_contact),
                            description = stringResource(R.string.voice_call_mute_contact_desc),
                            checked = muteCalls,
                            onCheckedChange = {
                                muteCalls = it
                                xmppManager.updateConversationCallControl(jid, false, it, blockCalls)
                            }
                        )
                        ContactToggleDivider()
                        // Sends the current mute-calls flag alongside the new block flag.
                        NotificationToggle(
                            label = stringResource(R.string.voice_call_block_contact),
                            description = stringResource(R.string.voice_call_block_contact_desc),
                            checked = blockCalls,
                            onCheckedChange = {
                                blockCalls = it
                                xmppManager.updateConversationCallControl(jid, false, muteCalls, it)
                            }
                        )
                    }
                }

                // Action Buttons
                item {
                    Spacer(Modifier.height(24.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // No local state is kept here. The label, icon and colours flip only when
                        // blockedJids emits a new set. Until then, repeated taps repeat the same
                        // action.
                        Surface(
                            onClick = {
                                if (isBlocked) {
                                    // Passes jid as given, while isBlocked compared a lowercased
                                    // bare form.
                                    xmppManager.unblockUser(jid)
                                } else {
                                    xmppManager.blockUser(jid)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            color = (if (isBlocked) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error).copy(alpha = 0.1f),
                            border = BorderStroke(
                                1.dp,
                                (if (isBlocked) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error).copy(alpha = 0.2f)
                            )
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = if (isBlocked) Icons.Default.CheckCircle else Icons.Default.Block,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = if (isBlocked) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = stringResource(if (isBlocked) R.string.unblock_user_button else R.string.block_user_button),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isBlocked) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                        // Only opens the confirmation dialog; nothing is removed until it is
                        // confirmed.
                        Surface(
                            onClick = { showRemoveConfirmation = true },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.2f))
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = MaterialTheme.colorScheme.error
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = stringResource(R.string.remove_contact_button),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.error,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }

                // Bottom space so the action row does not sit against the screen edge.
                item {
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }

    // Placed outside the Scaffold so the dialog overlays the whole screen.
    if (showRemoveConfirmation) {
        // On confirm, removeContact is called before the dialog closes and the screen navigates
        // back. Dismissing or cancelling only hides the dialog.
        AlertDialog(
            onDismissRequest = { showRemoveConfirmation = false },
            confirmButton = {
                TextButton(onClick = {
                    xmppManager.removeContact(jid)
                    showRemoveConfirmation = false
                    onBack()
                }) {
                    Text(stringResource(R.string.remove_contact_button))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirmation = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.remove_contact_confirmation_title)) },
            text = { Text(stringResource(R.string.remove_contact_confirmation_body, toUsername(jid))) }
        )
    }
}
