/*
 * Two composables each render one row of a room list, one for discovered rooms and one for saved
 * rooms. Each takes the item at index and passes its fields and click actions to RoomCard. Every
 * click handler is an action object wrapped in remember and keyed on the values it captures, so it
 * is rebuilt only when those values change. Audio stage flags are looked up in audioSummaries by
 * room JID, and the loading state comes from comparing the view model's joining JID with this
 * room's JID.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.ui.roster.RoomAudioStageSummary
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomCard
import org.zentadex.talk24.util.toUsername

/**
 * Reading the avatar map and audioSummaries here makes this item recompose when either
 * changes.
 */
@Composable
internal fun DiscoveredRoomItem(
    items: List<DiscoveredRoom>,
    index: Int,
    viewModel: RosterViewModel,
    onChatClick: (String, Boolean, Long?) -> Unit,
    onRoomProfile: (String, String) -> Unit,
    audioSummaries: SnapshotStateMap<String, RoomAudioStageSummary>,
    onViewOccupants: (DiscoveredRoom) -> Unit,
    roomAvatarUrls: Map<String, String>,
) {
    // The index must lie within items; if it does not, the lookup throws instead of skipping the
    // row.
    val room = items[index]
    // A null roomName falls back to the JID's username form, and a missing avatar entry becomes an
    // empty string instead of null.
    RoomCard(
        name = room.roomName ?: room.roomJid.toUsername(),
        jid = room.roomJid,
        avatarUrl = roomAvatarUrls[room.roomJid].orEmpty(),
        isLoading = viewModel.joiningRoomJid == room.roomJid,
        onJoinChat = remember(viewModel, room, onChatClick) { JoinDiscoveredAndChatAction(viewModel, room, onChatClick) },
        onSave = remember(viewModel, room) { SaveDiscoveredRoomAction(viewModel, room) },
        onDetails = remember(onRoomProfile, room) { RoomProfileClick(onRoomProfile, room) },
        canViewOccupants = room.canViewOccupants,
        isAudioStage = audioSummaries[room.roomJid]?.enabled == true,
        isLive = audioSummaries[room.roomJid]?.live == true,
        onOccupants = remember(onViewOccupants, room) { ViewOccupantsClick(onViewOccupants, room) },
    )
}

/**
 * Unlike the discovered row, this row is marked bookmarked and adds a separate join action plus
 * swipe actions for removal and the profile.
 */
@Composable
internal fun SavedRoomItem(
    items: List<SavedRoom>,
    index: Int,
    viewModel: RosterViewModel,
    onChatClick: (String, Boolean, Long?) -> Unit,
    onRoomProfile: (String, String) -> Unit,
    audioSummaries: SnapshotStateMap<String, RoomAudioStageSummary>,
    onViewOccupants: (DiscoveredRoom) -> Unit,
    roomAvatarUrls: Map<String, String>,
) {
    val room = items[index]
    val roomName = room.roomName ?: toUsername(room.roomJid)
    val roomJid = room.roomJid
    val avatarUrl = roomAvatarUrls[room.roomJid].orEmpty()
    val isJoining = (viewModel.joiningRoomJid == room.roomJid)
    // Only onChatClick and room are captured here, so viewModel is left out of the remember keys.
    val onPrimary = remember(onChatClick, room) {
        OpenSavedRoomChatAction(onChatClick, room)
    }
    // The chat opens once the join has succeeded.
    val onSecondary = remember(viewModel, room, onChatClick) {
        JoinSavedRoomAndChatAction(viewModel, room, onChatClick)
    }
    // This is passed to RoomCard as onRemove.
    val onSwipeLeft = remember(viewModel, room) {
        RemoveSavedRoomAction(viewModel, room)
    }
    // This is passed to RoomCard as onDetails.
    val onSwipeRight = remember(onRoomProfile, room) {
        ShowSavedRoomProfileAction(onRoomProfile, room)
    }
    // Comparing with true turns a missing summary (null) into false for both flags.
    val stageEnabled = audioSummaries[room.roomJid]?.enabled == true
    val stageLive = audioSummaries[room.roomJid]?.live == true
    // Opens the occupant list.
    val onSecondaryAction = remember(onViewOccupants, room) {
        ViewSavedRoomOccupantsAction(onViewOccupants, room)
    }
    // Saved rooms always allow viewing occupants, while discovered rooms use the room's own
    // canViewOccupants flag.
    RoomCard(name = roomName, jid = roomJid, avatarUrl = avatarUrl, isBookmarked = true, isLoading = isJoining, onJoinChat = onPrimary, onJoin = onSecondary, onRemove = onSwipeLeft, onDetails = onSwipeRight, canViewOccupants = true, isAudioStage = stageEnabled, isLive = stageLive, onOccupants = onSecondaryAction)
}
