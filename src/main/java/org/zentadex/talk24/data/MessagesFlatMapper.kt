/*
 * For each scoped JID, computes the conversation's ID variants and forwards the message lists the
 * DAO query returns for them.
 */
package org.zentadex.talk24.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import org.zentadex.talk24.model.ChatMessage

/** Switches to the conversation's message feed, matched by its ID variants, for each emitted JID. */
internal class MessagesFlatMapper(
    private val manager: XmppManager,
    private val jid: String,
    private val isGroupChat: Boolean,
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<ChatMessage>>,
        scopedJid: String,
    ) {
        // Variants come from the constructor's jid and isGroupChat and are recomputed on every
        // invocation; scopedJid is only the DAO's fourth argument.
        val variants = manager.conversationIdVariants(jid, isGroupChat)
        // emitAll forwards each DAO list until that flow ends or collection is cancelled.
        collector.emitAll(
            manager.chatMessageDao.getMessagesForContactVariants(
                variants.exact,
                variants.normalized,
                variants.legacyLocalPart,
                scopedJid,
            ),
        )
    }
}
