/*
 * Fetches each listed room's profile avatar URL and stores it for that room.
 */
package org.zentadex.talk24.data.xmpp

internal fun XmppMucHandler.refreshRoomAvatars(targets: List<String>) {
    targets.forEach { roomId ->
        updateRoomAvatarUrl(roomId, fetchRoomProfileAvatarUrl(XmppMucHandler.RoomService(roomId)))
    }
}
