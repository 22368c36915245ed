/*
 * Sends the accept reply for a room invite as a chat message to the given JID, built from a
 * localized string that includes the room short name.
 */
package org.zentadex.talk24.ui.components

import android.content.Context
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager

internal suspend fun sendRoomInviteAccept(
    xmppManager: XmppManager,
    jid: String,
    context: Context,
    roomShortName: String,
) {
    xmppManager.sendMessage(
        jid,
        context.getString(R.string.room_invite_accept_response, roomShortName),
    )
}
