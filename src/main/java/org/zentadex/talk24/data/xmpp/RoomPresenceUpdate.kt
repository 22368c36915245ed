/*
 * Updates the user's presence in one joined room in two steps:
 * MultiUserChat.changeAvailabilityStatus, then the handler's presence carrying prestige hats. A
 * null mode becomes available in both steps; a null status becomes empty in the first step and is
 * left out of the second.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.muc.MultiUserChat

internal class RoomPresenceUpdate(
    private val muc: MultiUserChat,
    private val status: String?,
    private val mode: Presence.Mode?,
    private val handler: XmppMucHandler,
    private val activeConnection: AbstractXMPPConnection,
) {
    suspend operator fun invoke() {
        muc.changeAvailabilityStatus(status.orEmpty(), mode ?: Presence.Mode.available)
        with(handler) {
            publishRoomPrestigePresence(
                activeConnection,
                muc = muc,
                mode = mode ?: Presence.Mode.available,
                statusText = status,
            )
        }
    }
}
