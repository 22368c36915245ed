/*
 * A room's profile screen built from three sources that load independently: the room directory
 * flow from XmppManager, the shared map of room avatar URLs, and two state holders owned here that
 * are handed to loadMucRoomInfo. One launched effect per room JID asks for an avatar refresh and
 * then loads the room info. Until each source arrives, the screen shows its fallbacks, such as a
 * zero occupant count and the unknown-owner text.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.components.loadMucRoomInfo
import org.zentadex.talk24.ui.roster.components.RoomAvatarImage
import org.zentadex.talk24.util.toUsername

/**
 * A room's public profile: its disco name and occupant count, the avatar from the room profile
 * command, and what the cached room directory knows (subject, description, language, owner).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomProfileScreen(
    xmppManager: XmppManager,
    roomJid: String,
    title: String,
    onBack: () -> Unit,
) {
    // Both holders are keyed on roomJid, so opening another room starts again from no info and
    // zero occupants.
    val roomInfo = remember(roomJid) { mutableStateOf<DiscoveredRoom?>(null) }
    val occupantsCount = remember(roomJid) { mutableIntStateOf(0) }
    val avatarUrls by xmppManager.roomAvatarUrls.collectAsStateWithLifecycle()
    // The flow is remembered per room, so recompositions reuse one collection; an empty
    // RoomDirectory() is the initial value until the flow emits.
    val directory by remember(roomJid) { xmppManager.getRoomDirectoryFlow(roomJid) }
        .collectAsStateWithLifecycle(RoomDirectory())
    // Both calls run in one coroutine, the avatar refresh before the info load, and that coroutine
    // restarts when roomJid changes.
    LaunchedEffect(roomJid) {
        xmppManager.refreshRoomAvatars(listOf(roomJid))
        loadMucRoomInfo(xmppManager, roomJid, roomInfo, occupantsCount)
    }
    // The caller's title wins unless it is blank, then the disco room name, then the JID's
    // username via toUsername; the disco name can take effect only once the room info has loaded.
    val name = title.ifBlank { roomInfo.value?.roomName ?: roomJid.toUsername() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$RoomProfileScreenKt`.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = `ComposableSingletons$RoomProfileScreenKt`.backIcon)
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            RoomAvatarImage(name, avatarUrls[roomJid].orEmpty(), 96.dp)
            Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(roomJid, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The count reads 0 until the room info load updates it.
            ProfileLine(stringResource(R.string.occupants_cd), occupantsCount.intValue.toString())
            // A blank subject is hidden, while the description and language are hidden only when
            // they are null.
            directory.subject?.takeIf { it.isNotBlank() }?.let { ProfileLine(stringResource(R.string.room_profile_subject_label), it) }
            directory.description?.let { ProfileLine(stringResource(R.string.room_profile_description_label), it) }
            directory.language?.let { ProfileLine(stringResource(R.string.room_profile_language_label), it) }
            // The owner line always appears, with a localized unknown text when the directory
            // names no primary owner.
            ProfileLine(
                stringResource(R.string.room_profile_owner_label),
                directory.primaryOwnerJid ?: stringResource(R.string.room_profile_owner_unknown),
            )
        }
    }
}

/**
 * A centred label above its value, used for every info line on this screen.
 */
@Composable
private fun ProfileLine(label: String, value: String) {
    Column(modifier = Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
