/*
 * Pages in older chat history and clears the chat for one contact or room, running work on the
 * given scope and reporting back through the supplied callbacks. loadMoreHistory uses the oldest
 * shown message's stanza id as the boundary, fetches older archived messages, then rereads the
 * rendered list to decide whether that boundary is used up. clearHistory deletes the chat and
 * reports a status key.
 */
package org.zentadex.talk24.ui.chat.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.chat.models.MessageUiModel

class ChatHistoryController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val uiMessagesProvider: () -> List<MessageUiModel>,
    private val resetActiveEntryMessage: () -> Unit,
    private val setStatus: (String) -> Unit,
) {
    // Pagination state for loading older history.
    private var historyLoadJob: Job? = null
    /**
     * Boundary of the latest request; while its job is still active, repeated requests for the
     * same id are dropped.
     */
    private var lastHistoryBeforeId: String? = null
    /**
     * Boundary that produced nothing new, so later requests from it are skipped until the oldest
     * shown message changes.
     */
    private var exhaustedHistoryBeforeId: String? = null

    fun loadMoreHistory() {
        val uiMessages = uiMessagesProvider()
        val oldestMessage = uiMessages.firstOrNull()?.message ?: return
        val beforeId = oldestMessage.stanzaId ?: return
        if (beforeId == exhaustedHistoryBeforeId) return
        if (historyLoadJob?.isActive == true && beforeId == lastHistoryBeforeId) return

        lastHistoryBeforeId = beforeId
        val itemCountBefore = uiMessages.size
        historyLoadJob = scope.launch {
            // Ask MAM for an older page, then compare the rendered list before and after
            // a short delay to let the result settle.
            val fetchJob = xmppManager.fetchMamHistory(
                contactJid,
                isGroupChat,
                beforeId
            )
            fetchJob.join()
            // The 250 ms wait gives the rendered list time to show the fetched page before it is
            // read again.
            delay(250)
            val updatedUiMessages = uiMessagesProvider()
            // Example: 40 items before and still 40 after, with the same first message id, means
            // nothing older arrived.
            if (updatedUiMessages.size == itemCountBefore &&
                updatedUiMessages.firstOrNull()?.message?.id == oldestMessage.id
            ) {
                // No visible older item was added, so do not keep retrying this boundary.
                exhaustedHistoryBeforeId = beforeId
            }
        }
    }

    fun clearHistory() {
        resetActiveEntryMessage()
        scope.launch {
            // A thrown error counts as a failure, the same as a false result.
            val cleared = runCatching {
                if (isGroupChat) xmppManager.deleteRoomChatFromServerAndLocal(contactJid)
                else xmppManager.deleteDirectChatFromServerAndLocal(contactJid)
            }.getOrDefault(false)
            setStatus(if (cleared) "ok_clear_history" else "err_clear_history")
        }
    }

    /**
     * Only a pending history load is stopped; a running clear keeps going.
     */
    fun cancel() {
        historyLoadJob?.cancel()
    }
}
