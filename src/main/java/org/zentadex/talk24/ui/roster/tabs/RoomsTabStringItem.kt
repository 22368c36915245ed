/*
 * Builds one card in the joined rooms list from a bare JID string. The name comes from toUsername,
 * the avatar from the URL map, and the audio icon and live badge from the shared audio summary
 * map. Callbacks are wrapped in remembered action objects keyed on the JID and the callback, so
 * they are rebuilt only when one of those changes.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.ui.roster.RoomAudioStageSummary
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomCard
import org.zentadex.talk24.util.toUsername

/**
 * Item content for a joined room, given by its JID, in the rooms list.
 * Every entry here is the JID of a joined room, so the card is always shown as joined.
 */
@Composable
internal fun JoinedRoomItem(
    items: List<String>,
    index: Int,
    viewModel: RosterViewModel,
    onChatClick: (String, Boolean, Long?) -> Unit,
    onRoomProfile: (String, String) -> Unit,
    audioSummaries: SnapshotStateMap<String, RoomAudioStageSummary>,
    onViewOccupants: (DiscoveredRoom) -> Unit,
    roomAvatarUrls: Map<String, String>
) {
    val item = items[index]
    val buddyName = item.toUsername()
    val roomJid = item
    // A JID with no avatar entry gets an empty string rather than null.
    val avatarUrl = roomAvatarUrls[item] ?: ""
    val isJoined = true
    // This is an exact, case-sensitive comparison with the JID the view model is joining.
    val isJoining = viewModel.joiningRoomJid == item
    val onChat: (() -> Unit)? =
        remember(onChatClick, item) { OpenRoomChatAction(onChatClick, item) }
    val onBookmark: (() -> Unit)? =
        remember(viewModel, item) { SaveRoomAction(viewModel, item) }
    // No join action is passed to the card, and a leave action is passed instead.
    val onLeave: (() -> Unit)? = remember(viewModel, item) { LeaveRoomAction(viewModel, item) }
    val onProfile: (() -> Unit)? =
        remember(onRoomProfile, item) { ShowRoomProfileAction(onRoomProfile, item) }
    val canViewOccupants = true
    // A room with no summary in the map shows neither the audio icon nor the live badge. Reading
    // the snapshot map here makes the card recompose when that entry changes.
    val showAudioIcon = audioSummaries[item]?.enabled ?: false
    val isAudioStageLive = audioSummaries[item]?.live ?: false
    val onViewOccupantsAction: (() -> Unit)? =
        remember(onViewOccupants, item) { ViewRoomOccupantsAction(onViewOccupants, item) }

    RoomCard(
        name = buddyName,
        jid = roomJid,
        avatarUrl = avatarUrl,
        isJoined = isJoined,
        isLoading = isJoining,
        onJoinChat = onChat,
        onSave = onBookmark,
        onLeave = onLeave,
        onDetails = onProfile,
        canViewOccupants = canViewOccupants,
        isAudioStage = showAudioIcon,
        isLive = isAudioStageLive,
        onOccupants = onViewOccupantsAction
    )
}
