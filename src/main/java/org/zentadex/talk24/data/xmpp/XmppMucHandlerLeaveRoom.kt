package org.zentadex.talk24.data.xmpp

import android.util.Log

import org.jivesoftware.smackx.muc.MultiUserChat

// A failed server-side leave is only logged so the local removal can still go ahead.
internal fun leaveMucOrWarn(muc: MultiUserChat, normalizedRoomJid: String) = try {
    // Any Exception is caught here, including connection loss. Errors still propagate.
    muc.leave()
} catch (e: Exception) {
    Log.w("XmppMucHandler", "Server-side leave failed for $normalizedRoomJid, proceeding with local removal")
}
