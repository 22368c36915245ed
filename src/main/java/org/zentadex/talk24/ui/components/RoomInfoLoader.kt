/*
 * Loads a room's details and then its occupant count into the caller's Compose state. The second
 * call starts only after the first returns.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.DiscoveredRoom

internal suspend fun loadMucRoomInfo(
    xmppManager: XmppManager,
    roomJid: String,
    roomInfo: MutableState<DiscoveredRoom?>,
    occupantsCount: MutableIntState,
) {
    roomInfo.value = xmppManager.getRoomDetails(roomJid)
    occupantsCount.intValue = xmppManager.getRoomOccupantsCount(roomJid)
}
