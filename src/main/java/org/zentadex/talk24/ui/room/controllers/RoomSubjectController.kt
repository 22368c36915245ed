package org.zentadex.talk24.ui.room.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager

/**
 * Changes the room's subject; the outcome is reported as "ok_subject" or "err_subject". Does
 * nothing for one-to-one chats.
 */
class RoomSubjectController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val setStatus: (String) -> Unit,
) {
    fun update(subject: String) {
        if (!isGroupChat) return
        scope.launch {
            val changed = runCatching { xmppManager.updateRoomSubject(contactJid, subject) }.getOrDefault(false)
            setStatus(if (changed) "ok_subject" else "err_subject")
        }
    }
}
