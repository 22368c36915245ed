/*
 * Draws one open-chat row of the roster: a card for the thread, filled from the current contacts,
 * joined rooms and room avatars, with a missed-call chip and a multi-send selection overlay
 * layered in the same Box. Reading the State values at the top makes a change in any of them
 * recompose the row. The open, dismiss and call-back actions are remembered per thread, so the
 * card keeps the same callbacks until the thread object changes. The chip shows only while the
 * multi-send selection is empty and the overlay only when this thread is selected, so the two
 * never appear together.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.call.CallEventSummary
import org.zentadex.talk24.ui.call.parseCallEventSummary
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.OpenChatCardContent
import org.zentadex.talk24.ui.roster.components.SelectionBadge
import org.zentadex.talk24.util.toUsername

@Composable
internal fun OpenChatItemContent(
    thread: OpenChatThread,
    pinnedOpenChatJids: Set<String>,
    onContactDetailsClick: (String) -> Unit,
    onRoomProfileClick: (String, String) -> Unit,
    vm: RosterViewModel,
    onStartVoiceCall: (String) -> Unit,
    allContacts: State<List<Contact>>,
    joinedRooms: State<List<String>>,
    roomAvatarUrls: State<Map<String, String>>,
    selectedForMultiSend: MutableState<Set<String>>
) {
    // Pins are matched on the lowercased JID, so "Bob@Host" finds a pinned "bob@host"; the pinned
    // set itself must hold lowercase entries.
    val normalizedJid = thread.contactJid.lowercase()
    val isPinned = normalizedJid in pinnedOpenChatJids
    val contacts = allContacts.value
    val rooms = joinedRooms.value
    val roomAvatarByJid = roomAvatarUrls.value
    Box(modifier = Modifier.fillMaxWidth()) {
        val openCallback = remember(vm, thread) {
            OpenChatCardOpenAction(vm, thread)
        }
        val dismissCallback = remember(vm, thread) {
            OpenChatCardDismissAction(vm, thread)
        }
        OpenChatCardContent(
            thread = thread,
            isPinned = isPinned,
            contacts = contacts,
            joinedRooms = rooms,
            roomAvatarUrl = roomAvatarByJid[thread.contactJid].orEmpty(),
            onContactDetailsClick = onContactDetailsClick,
            onRoomProfileClick = onRoomProfileClick,
            onReopenConversation = openCallback,
            onDismissConversation = dismissCallback
        )
        // Only unanswered incoming calls offer a call-back chip.
        val missedCallSummary: CallEventSummary? = remember(thread.lastMessage, thread.lastMessageType) {
            // Messages that are not call events return null without parsing the text.
            if (thread.lastMessageType != MessageType.CALL_EVENT) return@remember null
            val summary = parseCallEventSummary(thread.lastMessage)
            // For example, an incoming call with status "declined" yields the summary, while an
            // outgoing missed call, or an incoming one with any other status, yields null.
            if (summary.direction == "incoming" && (summary.status == "missed" ||
                    summary.status == "no_answer" || summary.status == "declined")
            ) summary else null
        }

        // Group chats never get the chip, and it is hidden whenever any thread is selected for
        // multi-send.
        if (!thread.isGroupChat && selectedForMultiSend.value.isEmpty() && missedCallSummary != null) {
            // The resource part is dropped, so "ann@host/phone" becomes "ann@host", and contacts
            // are compared on their bare JID ignoring case; with no match the label falls back to
            // the username form of the JID.
            val bareJid = thread.contactJid.substringBefore("/")
            val contactName = contacts.find { it.jid.toString().substringBefore("/").equals(bareJid, ignoreCase = true) }?.name
                ?: thread.contactJid.toUsername()
            val callbackAction = remember(onStartVoiceCall, thread) {
                MissedCallCallbackAction(onStartVoiceCall, thread)
            }
            MissedCallBackChip(
                peerJid = contactName,
                onClick = callbackAction,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 18.dp, bottom = 10.dp)
            )
        }

        // Selection is checked against the JID exactly as stored, unlike the lowercased pin lookup
        // above.
        if (selectedForMultiSend.value.contains(thread.contactJid)) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
            )
            SelectionBadge(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 26.dp, top = 14.dp)
            )
        }
    }
}
