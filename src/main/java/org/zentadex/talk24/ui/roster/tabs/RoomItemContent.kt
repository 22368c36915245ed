package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.ui.roster.RoomAudioStageSummary
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomCard
import org.zentadex.talk24.util.toUsername

private class RoomItemContent(
    private val items: List<Any?>,
    private val viewModel: RosterViewModel,
    private val onChatClick: (Any?, Any?, Any?) -> Unit,
    private val onRoomProfile: (String, String) -> Unit,
    private val audioSummaries: SnapshotStateMap<String, RoomAudioStageSummary>,
    private val onViewOccupants: (DiscoveredRoom) -> Unit,
    private val roomAvatarUrlsDelegate: State<Map<String, String>>,
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * Reading the avatar state and audioSummaries here makes this item recompose when either
     * changes.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the list holds anything other than a DiscoveredRoom.
        val room = items[index] as DiscoveredRoom
        // Each remember is keyed on what its handler captures, so handlers are rebuilt only when
        // those change. A room with no avatar entry gets an empty URL, and a room missing from
        // audioSummaries shows audio as disabled and not joined.
        RoomCard(
            roomName = room.roomName ?: room.roomJid.toUsername(),
            roomJid = room.roomJid,
            avatarUrl = roomAvatarUrlsDelegate.value[room.roomJid].orEmpty(),
            joining = viewModel.joiningRoomJid == room.roomJid,
            onClick = remember(viewModel, room, onChatClick) { RoomChatClick(viewModel, room, onChatClick) },
            onJoinClick = remember(viewModel, room) { RoomViewModelAction(viewModel, room) },
            onProfileClick = remember(onRoomProfile, room) { RoomProfileAction(onRoomProfile, room) },
            showAudioConversationJoin = room.canViewOccupants,
            audioConversationEnabled = audioSummaries[room.roomJid]?.enabled == true,
            audioConversationJoined = audioSummaries[room.roomJid]?.live == true,
            onViewOccupants = remember(onViewOccupants, room) { ViewOccupantsAction(onViewOccupants, room) },
        )
    }
}
