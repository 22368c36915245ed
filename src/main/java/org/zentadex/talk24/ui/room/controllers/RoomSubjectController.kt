package org.zentadex.talk24.ui.room.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jxmpp.jid.EntityFullJid
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RoomDirectory

/**
 * Changes a room's subject; reports "ok_subject" or "err_subject" through setStatus. Does nothing
 * outside group chats.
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
            setStatus(if (xmppManager.mucHandler.updateRoomSubject(contactJid, subject)) "ok_subject" else "err_subject")
        }
    }
}

/**
 * A room private chat (room@service/nick) is disabled when the room allows no private messages
 * or the occupant is no longer in the room.
 */
fun isRoomPrivateChatDisabled(directory: RoomDirectory, occupants: List<EntityFullJid>, contactJid: String): Boolean =
    !directory.isPrivateChatEnabled || occupants.none { it.toString().equals(contactJid, ignoreCase = true) }
