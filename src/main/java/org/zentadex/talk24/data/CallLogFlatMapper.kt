package org.zentadex.talk24.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import org.zentadex.talk24.model.ChatMessage

/** Switches to the call-log feed for each emitted JID. */
internal class CallLogFlatMapper(
    private val manager: XmppManager,
) {
    /**
     * emitAll returns only when the call-log flow completes or this collection is cancelled.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<ChatMessage>>,
        scopedJid: String,
    ) = collector.emitAll(manager.chatMessageDao.getCallLog(scopedJid))
}
