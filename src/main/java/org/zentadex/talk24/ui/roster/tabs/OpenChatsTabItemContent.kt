/*
 * Renders one entry of a lazy open-chats list, picking the thread by index from a list fixed when
 * the object is built. The invoke operator lets a list builder call an instance like a composable
 * function, passing its item scope and index. Screen-level callbacks and shared state go into
 * per-item action objects. Each action is remembered with the thread among its keys, so an item
 * keeps the same action objects across recompositions until its thread changes.
 */
package org.zentadex.talk24.ui.roster.tabs

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.RoomInvitationChatCard
import org.zentadex.talk24.ui.roster.components.SelectionBadge
import org.zentadex.talk24.ui.roster.components.SwipeableOpenChatRow

/**
 * Content of one entry in the open chats list: room invitations are shown as a card,
 * all other threads as a swipeable row.
 */
internal class OpenChatItemContent(
    private val items: List<OpenChatThread>,
    private val onChatClick: (String, Boolean, Long?) -> Unit,
    private val scope: CoroutineScope,
    private val viewModel: RosterViewModel,
    private val context: Context,
    private val selectedIds: MutableState<Set<String>>,
    private val pinnedJids: Set<String>,
    private val onContactDetails: (String) -> Unit,
    private val onRoomProfile: (String, String) -> Unit,
    private val onStartVoiceCall: (String) -> Unit,
    private val contacts: State<List<Contact>>,
    private val joinedRooms: State<List<String>>,
    private val roomAvatarUrls: State<Map<String, String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException, so the
        // caller's item count has to equal items.size.
        val thread = items[index]
        // Invitation threads get tap and long-press handling on a wrapping Box, while swipe
        // callbacks exist only in the other branch, so invitations cannot be swiped.
        if (thread.lastMessageType == MessageType.ROOM_INVITATION) {
            Box(
                modifier = Modifier.combinedClickable(
                    onLongClick = remember(thread) { SelectChatAction(thread, selectedIds) },
                    onClick = remember(thread) { ToggleIfSelectingAction(thread, selectedIds) },
                ),
            ) {
                RoomInvitationChatCard(
                    thread = thread,
                    onAccept = remember(thread, viewModel, onChatClick) { AcceptRoomInviteAction(thread, viewModel, onChatClick) },
                    onDecline = remember(thread, viewModel) { DeclineRoomInviteAction(thread, viewModel) },
                )
                // Reading selectedIds.value here makes this item recompose when the selection set
                // changes. Membership is tested by contactJid, so the badge shows for any selected
                // thread with that JID.
                if (selectedIds.value.contains(thread.contactJid)) {
                    SelectionBadge(Modifier.align(Alignment.TopStart).padding(20.dp))
                }
            }
        } else {
            SwipeableOpenChatRow(
                onClick = remember(thread, onChatClick) { ChatClickAction(thread, onChatClick, selectedIds) },
                onLongClick = remember(thread) { SelectChatAction(thread, selectedIds) },
                onSwipeStart = remember(scope, viewModel, context, thread) { ShareChatAction(thread, scope, viewModel, context) },
                onSwipeEnd = remember(viewModel, thread) { DeleteChatAction(viewModel, thread) },
            ) {
                // This call passes ten values, while this class's constructor takes thirteen, so
                // it resolves to a different OpenChatItemContent, not a new instance of this
                // class.
                OpenChatItemContent(
                    thread,
                    pinnedJids,
                    onContactDetails,
                    onRoomProfile,
                    viewModel,
                    onStartVoiceCall,
                    contacts,
                    joinedRooms,
                    roomAvatarUrls,
                    selectedIds,
                )
            }
        }
    }
}
