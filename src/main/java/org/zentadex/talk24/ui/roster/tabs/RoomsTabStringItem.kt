package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zentadex.talk24.ui.roster.RoomAudioStageSummary
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomCard
import org.zentadex.talk24.util.toUsername

/** Item content for a joined room, given by its JID, in the rooms list. */
class RoomsTabStringItem(
    private val items: List<String>,
    private val viewModel: RosterViewModel,
    private val onChatClick: (String, String, Boolean) -> Unit,
    private val onRoomProfile: (String, String) -> Unit,
    private val audioSummaries: SnapshotStateMap<String, RoomAudioStageSummary>,
    private val onViewOccupants: (String) -> Unit,
    private val roomAvatarUrls: State<Map<String, String>>
) {
    /**
     * Every entry here is the JID of a joined room, so the card is always shown as joined.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // The display name comes from the JID alone.
        val buddyName = item.toUsername()
        val roomJid = item
        val avatarUrl = roomAvatarUrls.value[item] ?: ""
        val isJoined = true
        val isJoining = viewModel.joiningRoomJid == item
        // Actions are remembered against the callback or view model and the JID, and are rebuilt
        // only when either changes.
        val onChat: (() -> Unit)? =
            remember(onChatClick, item) { RoomsTabStringChatAction(onChatClick, item) }
        val onBookmark: (() -> Unit)? =
            remember(viewModel, item) { RoomsTabStringJoinAction(viewModel, item) }
        val onLeave: (() -> Unit)? = remember(viewModel, item) { RoomsTabStringLeaveAction(viewModel, item) }
        val onProfile: (() -> Unit)? =
            remember(onRoomProfile, item) { RoomsTabStringProfileAction(onRoomProfile, item) }
        val showJoinButton = true
        // A room with no audio summary shows no audio icon and is never marked live.
        val showAudioIcon = audioSummaries[item]?.enabled ?: false
        val isAudioStageLive = audioSummaries[item]?.live ?: false
        val onViewOccupantsAction: (() -> Unit)? =
            remember(onViewOccupants, item) { RoomsTabStringOccupantsAction(onViewOccupants, item) }

        RoomCard(
            name = buddyName,
            roomJid = roomJid,
            avatarUrl = avatarUrl,
            isJoined = isJoined,
            isJoining = isJoining,
            onChat = onChat,
            onBookmark = onBookmark,
            onLeave = onLeave,
            onProfile = onProfile,
            showJoinButton = showJoinButton,
            showAudioIcon = showAudioIcon,
            isAudioStageLive = isAudioStageLive,
            onViewOccupants = onViewOccupantsAction
        )
    }
}
