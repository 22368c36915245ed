/*
 * Turns a raw VoiceCallUi flow into one that is scoped to the model's conversation.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.ui.call.VoiceCallUi

/** A forrás hívásait a [VoiceCallMatchCollector] szűrésén át adja tovább. */
internal class VoiceCallMatchFlow(
    private val flow: Flow<VoiceCallUi>,
    private val model: ChatViewModel,
) : Flow<VoiceCallUi> {
    override suspend fun collect(collector: FlowCollector<VoiceCallUi>) {
        // Every collect subscribes upstream again with a new VoiceCallMatchCollector bound to the
        // same model.
        flow.collect(VoiceCallMatchCollector(collector, model))
    }
}
