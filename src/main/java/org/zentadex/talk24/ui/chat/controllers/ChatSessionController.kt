/*
 * Marks a direct or group conversation as active or inactive in XmppManager, and on activation
 * starts the loading each kind of chat needs.
 */
package org.zentadex.talk24.ui.chat.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager

class ChatSessionController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean
) {
    fun setActive(active: Boolean) {
        if (active) {
            xmppManager.setActiveConversation(contactJid, isGroupChat)
            if (isGroupChat) {
                scope.launch {
                    // A failed join is swallowed so the room directory still refreshes.
                    runCatching { xmppManager.joinRoom(contactJid) }
                    xmppManager.refreshRoomDirectory(contactJid)
                }
            } else {
                // Direct chats fetch MAM history instead of joining a room.
                xmppManager.fetchMamHistory(contactJid, false)
            }
        } else {
            clearActive()
        }
    }

    /**
     * Does nothing for direct chats.
     */
    fun refreshRoomDirectory() {
        if (isGroupChat) {
            xmppManager.refreshRoomDirectory(contactJid)
        }
    }

    fun clearActive() {
        xmppManager.clearActiveConversation(contactJid, isGroupChat)
    }
}
