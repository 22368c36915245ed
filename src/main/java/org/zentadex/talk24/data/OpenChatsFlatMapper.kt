package org.zentadex.talk24.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import org.zentadex.talk24.model.OpenChatThread

/** Switches to the open-chat feed for each emitted list of owner JIDs. */
internal class OpenChatsFlatMapper(
    private val manager: XmppManager,
) {
    /**
     * The owner list goes to the query as given, and emitAll returns only when that flow
     * completes.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<OpenChatThread>>,
        scopedJids: List<String>,
    ) = collector.emitAll(manager.chatMessageDao.getOpenChatsForOwners(scopedJids))
}
