package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomCard
import org.zentadex.talk24.util.toUsername

/** Item content for a discovered room in the rooms list. */
class RoomsTabDiscoveredRoomItem(
    private val items: List<DiscoveredRoom>,
    private val joinedRooms: List<String>,
    private val savedRooms: List<SavedRoom>,
    private val viewModel: RosterViewModel,
    private val onChatClick: (String, String, Boolean) -> Unit,
    private val onRoomProfile: (String, String) -> Unit,
    private val onViewOccupants: (String) -> Unit,
    private val roomAvatarUrls: State<Map<String, String>>
) {
    /**
     * Renders the room at index, which must lie within items. Joined and saved status are matched
     * on JID ignoring case.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val room = items[index]
        // Rooms with no name show the username part of their JID.
        val buddyName = room.roomName ?: room.roomJid.toUsername()
        val roomJid = room.roomJid
        // A room with no avatar entry gets an empty URL.
        val avatarUrl = roomAvatarUrls.value[room.roomJid] ?: ""
        val isJoined = joinedRooms.any { it.equals(room.roomJid, ignoreCase = true) }
        val isSaved = savedRooms.any { it.roomJid.equals(room.roomJid, ignoreCase = true) }
        val isJoining = viewModel.joiningRoomJid == room.roomJid
        // Chat is only offered for rooms that are already joined
        val onChat: (() -> Unit)? =
            if (!isJoined) null else remember(onChatClick, room) { RoomsTabChatAction(onChatClick, room) }
        // Each action is remembered against its inputs, so a new one is built only when the view
        // model, room or callback changes.
        val onJoin: (() -> Unit)? = remember(viewModel, room, onChatClick) {
            RoomsTabJoinAction(viewModel, room, onChatClick)
        }
        val onLeave: (() -> Unit)? = remember(viewModel, room) { RoomsTabRoomAction(viewModel, room) }
        val onProfile: (() -> Unit)? =
            remember(onRoomProfile, room) { RoomsTabProfileAction(onRoomProfile, room) }
        val showJoinButton = true
        val showAudioIcon = true
        val isAudioStageLive = room.audioStageLive
        val onViewOccupantsAction: (() -> Unit)? =
            remember(onViewOccupants, room) { RoomsTabOccupantsAction(onViewOccupants, room) }

        RoomCard(
            name = buddyName,
            roomJid = roomJid,
            avatarUrl = avatarUrl,
            isJoined = isJoined,
            isSaved = isSaved,
            isJoining = isJoining,
            onChat = onChat,
            onJoin = onJoin,
            onLeave = onLeave,
            onProfile = onProfile,
            showJoinButton = showJoinButton,
            showAudioIcon = showAudioIcon,
            isAudioStageLive = isAudioStageLive,
            onViewOccupants = onViewOccupantsAction
        )
    }
}
