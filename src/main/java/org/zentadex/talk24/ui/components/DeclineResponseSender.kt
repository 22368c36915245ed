/*
 * Sends a localized decline reply that names the room to the response JID, then shows a short
 * toast confirming the decline.
 */
package org.zentadex.talk24.ui.components

import android.content.Context
import android.widget.Toast
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager

internal suspend fun sendRoomInviteDecline(
    xmppManager: XmppManager,
    responseJid: String,
    context: Context,
    roomShortName: String,
) {
    xmppManager.sendMessage(
        responseJid,
        context.getString(R.string.room_invite_decline_response, roomShortName),
    )
    // The toast appears only if sendMessage returns without throwing.
    Toast.makeText(
        context,
        context.getString(R.string.room_invite_declined_toast),
        Toast.LENGTH_SHORT,
    ).show()
}
