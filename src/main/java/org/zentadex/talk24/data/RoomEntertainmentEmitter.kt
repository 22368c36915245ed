package org.zentadex.talk24.data

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Publishes a room entertainment event: first the normalized room JID, then the
 * event itself rewritten to carry that normalized room JID.
 */
internal class RoomEntertainmentEmitter(
    private val manager: XmppManager,
    private val event: RoomEntertainmentEvent,
) {
    suspend operator fun invoke() {
        // The JID is normalized once, so both emissions carry the same room JID.
        val normalizedRoom = manager.normalizeRoomJid(event.roomJid)
        manager._roomEntertainmentEvents.emit(normalizedRoom)
        // This runs only after the room-JID emit returns, so a suspended first emit delays the
        // activity event.
        manager._roomEntertainmentActivityEvents.emit(event.copy(roomJid = normalizedRoom))
    }
}
