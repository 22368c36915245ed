/*
 * Runs conversation-level actions for one contact by launching XmppManager calls on the given
 * scope, while pin toggling runs directly on the caller's thread.
 */
package org.zentadex.talk24.ui.chat.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.zentadex.talk24.data.XmppManager

class ChatConversationActionsController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isMucPrivateChat: Boolean
) {
    fun closeMucPrivateChat() {
        // Only MUC private chats can be closed; the chat is deleted before the active conversation
        // is cleared, and both run in one coroutine so that order holds.
        if (!isMucPrivateChat) return
        scope.launch {
            xmppManager.deleteChat(contactJid, false)
            xmppManager.clearActiveConversation(contactJid, false)
        }
    }

    fun blockUser(jid: String) {
        scope.launch {
            xmppManager.blockUser(jid)
        }
    }

    fun unblockUser(jid: String) {
        scope.launch {
            xmppManager.unblockUser(jid)
        }
    }

    fun toggleChatPin() {
        xmppManager.toggleChatPin(contactJid)
    }
}
