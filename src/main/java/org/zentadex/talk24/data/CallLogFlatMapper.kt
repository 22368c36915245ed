package org.zentadex.talk24.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Switches to the call-log feed for each emitted JID. */
internal class CallLogFlatMapper(
    private val manager: XmppManager,
) {
    /**
     * emitAll returns only when the call-log flow completes or this collection is cancelled.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<ChatMessageEntity>>,
        scopedJid: String,
    ) = collector.emitAll(manager.chatMessageDao.getCallLog(scopedJid))
}
