/*
 * Starts a voice call by passing the chat's contact address to the supplied callback.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread

internal class StartVoiceCallAction(
    private val onStartVoiceCall: (String) -> Unit,
    private val chat: OpenChatThread
) : () -> Unit {
    override fun invoke() = onStartVoiceCall(chat.contactJid)
}
