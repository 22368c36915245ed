/*
 * Deletes one chat in three steps: it records a clear time in the stored conversation control,
 * tries to clear the server archive for direct chats, and then removes the local rows.
 */
package org.zentadex.talk24.data

import android.util.Log

internal suspend fun XmppManager.deleteChatBody(contactJid: String, isGroup: Boolean) {
    val conversationId = if (isGroup) normalizeConversationId(normalizeRoomJid(contactJid), true) else normalizeUserJid(contactJid)
    val current = getConversationControl(conversationId, isGroup)
    // The mute flags are copied from the current control, so only the clear timestamp changes.
    settingsRepository.updateConversationControl(
        conversationId = conversationId,
        muteNotifications = current.muteNotifications,
        muteMessages = current.muteMessages,
        lastClearedTimestamp = System.currentTimeMillis()
    )
    if (!isGroup) {
        // A failed archive clear is only logged, so the local deletion below still runs.
        runCatching { clearDirectMamArchive(contactJid) }
            .onFailure { error -> Log.w("XmppManager", "Direct MAM clear failed for $contactJid: ${error.message}") }
    }
    deleteConversationRows(contactJid, isGroup)
}
