package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.ui.roster.RoomAudioStageSummary
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomCard
import org.zentadex.talk24.util.toUsername

/**
 * Binds one saved room to a RoomCard; the lazy list calls it with each index, which must be within
 * items.
 */
class RoomItemContent(
    private val items: List<SavedRoom>,
    private val viewModel: RosterViewModel,
    private val onChatClick: (String, String?, String?) -> Unit,
    private val onRoomProfile: (String, SavedRoom?) -> Unit,
    private val audioSummaries: SnapshotStateMap<String, RoomAudioStageSummary>,
    private val onViewOccupants: (String) -> Unit,
    private val roomAvatarUrls: State<Map<String, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit {
        val room = items[index]
        // A room with no stored name shows the username part of its JID.
        val roomName = room.roomName ?: toUsername(room.roomJid)
        val roomJid = room.roomJid
        // A room with no avatar entry passes an empty URL.
        val avatarUrl = roomAvatarUrls.value[room.roomJid].orEmpty()
        val isJoining = (viewModel.joiningRoomJid == room.roomJid)
        // Keyed on room so the same lambda instance is reused until the room or callback changes.
        val onPrimary = remember(onChatClick, room) {
            { onChatClick(room.roomJid, room.roomName, null) }
        }
        val onSecondary = remember(viewModel, room, onChatClick) {
            {
                // The join is requested before the chat opens.
                viewModel.joinRoom(room.roomJid)
                onChatClick(room.roomJid, room.roomName, null)
            }
        }
        val onSwipeLeft = remember(viewModel, room) {
            { viewModel.leaveRoom(room.roomJid) }
        }
        val onSwipeRight = remember(onRoomProfile, room) {
            { onRoomProfile(room.roomJid, room) }
        }
        // A room with no audio summary counts as neither enabled nor live.
        val stageEnabled = audioSummaries[room.roomJid]?.enabled == true
        val stageLive = audioSummaries[room.roomJid]?.live == true
        // Opens the occupant list; RoomCard receives it as onDisableAudioStage.
        val onSecondaryAction = remember(onViewOccupants, room) {
            { onViewOccupants(room.roomJid) }
        }
        RoomCard(roomName = roomName, roomJid = roomJid, avatarUrl = avatarUrl, isGroup = true, isJoining = isJoining, onPrimaryAction = onPrimary, onSecondaryAction = onSecondary, onSwipeLeft = onSwipeLeft, onSwipeRight = onSwipeRight, showProfile = true, showAudioStage = stageEnabled, audioStageLive = stageLive, onDisableAudioStage = onSecondaryAction)
    }
}
