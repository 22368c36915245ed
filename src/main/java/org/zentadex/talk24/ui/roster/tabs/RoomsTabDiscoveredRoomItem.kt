/*
 * Turns one discovered room into a RoomCard. It derives the display name, avatar and the joined,
 * saved and joining flags from the given lists and view model. Each callback is wrapped in a
 * remembered action object, so the card gets stable lambdas that change only when their inputs do.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomCard
import org.zentadex.talk24.util.toUsername

/**
 * Item content for a room in the audio stage list. Renders the room at index, which must lie
 * within items. Joined and saved status are matched on JID ignoring case.
 */
@Composable
internal fun AudioRoomItem(
    items: List<DiscoveredRoom>,
    index: Int,
    joinedRooms: List<String>,
    savedRooms: List<SavedRoom>,
    viewModel: RosterViewModel,
    onChatClick: (String, Boolean, Long?) -> Unit,
    onRoomProfile: (String, String) -> Unit,
    onViewOccupants: (DiscoveredRoom) -> Unit,
    roomAvatarUrls: Map<String, String>
) {
    val room = items[index]
    // The room name is used when present; when it is null the name falls back to the JID passed
    // through toUsername.
    val buddyName = room.roomName ?: room.roomJid.toUsername()
    val roomJid = room.roomJid
    // The avatar lookup uses the exact JID as key, unlike the case-insensitive joined and saved
    // checks, and a missing entry gives an empty string.
    val avatarUrl = roomAvatarUrls[room.roomJid] ?: ""
    val isJoined = joinedRooms.any { it.equals(room.roomJid, ignoreCase = true) }
    val isSaved = savedRooms.any { it.roomJid.equals(room.roomJid, ignoreCase = true) }
    // Joining state compares JIDs exactly, so it is true only while the view model holds this
    // exact JID.
    val isJoining = viewModel.joiningRoomJid == room.roomJid
    // Chat is only offered for rooms that are already joined
    val onChat: (() -> Unit)? =
        if (!isJoined) null else remember(onChatClick, room) { OpenDiscoveredRoomChatAction(onChatClick, room) }
    // Join is offered whether or not the room is already joined, and the action is given
    // onChatClick.
    val onJoin: (() -> Unit)? = remember(viewModel, room, onChatClick) {
        JoinDiscoveredRoomAndChatAction(viewModel, room, onChatClick)
    }
    val onSave: (() -> Unit)? = remember(viewModel, room) { SaveDiscoveredRoomFromListAction(viewModel, room) }
    val onProfile: (() -> Unit)? =
        remember(onRoomProfile, room) { ShowDiscoveredRoomProfileAction(onRoomProfile, room) }
    // Every card in this list gets the occupants button and the audio icon, and only the live flag
    // comes from the room.
    val canViewOccupants = true
    val showAudioIcon = true
    val isAudioStageLive = room.audioStageLive
    val onViewOccupantsAction: (() -> Unit)? =
        remember(onViewOccupants, room) { ViewDiscoveredRoomOccupantsAction(onViewOccupants, room) }

    RoomCard(
        name = buddyName,
        jid = roomJid,
        avatarUrl = avatarUrl,
        isJoined = isJoined,
        isBookmarked = isSaved,
        isLoading = isJoining,
        onJoinChat = onChat,
        onJoin = onJoin,
        onSave = onSave,
        onDetails = onProfile,
        canViewOccupants = canViewOccupants,
        isAudioStage = showAudioIcon,
        isLive = isAudioStageLive,
        onOccupants = onViewOccupantsAction
    )
}
