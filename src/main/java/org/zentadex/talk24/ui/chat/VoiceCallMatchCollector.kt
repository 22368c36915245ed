/*
 * Passes through only voice calls that belong to the open conversation and replaces every other
 * call with a default VoiceCallUi, so downstream gets exactly one value per upstream emission.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.ui.call.VoiceCallUi
import org.zentadex.talk24.ui.call.voiceCallMatchesConversation

/**
 * Bejövő [VoiceCallUi] szűrése: csak a megnyitott beszélgetéshez tartozó hívás marad,
 * egyébként üres [VoiceCallUi] megy tovább.
 */
internal class VoiceCallMatchCollector(
    private val collector: FlowCollector<VoiceCallUi>,
    private val model: ChatViewModel,
) : FlowCollector<VoiceCallUi> {
    override suspend fun emit(value: VoiceCallUi) {
        // The owner JID, contact JID and conversation kind are all read at each emission, so model
        // changes apply to later calls.
        val safe =
            if (voiceCallMatchesConversation(
                    value,
                    model.xmppManager.getOwnerJid(),
                    model.contactJid,
                    model.conversationKind,
                )
            ) {
                value
            } else {
                // A non-matching call becomes a default VoiceCallUi rather than being dropped.
                VoiceCallUi()
            }
        collector.emit(safe)
    }
}
