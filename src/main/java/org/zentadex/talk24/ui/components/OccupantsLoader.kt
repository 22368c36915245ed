/*
 * Fetches a room's occupant list into caller-owned Compose state, then opens the occupants dialog.
 * A loading flag is set around the fetch.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.data.XmppManager

internal suspend fun loadMucOccupants(
    xmppManager: XmppManager,
    roomJid: String,
    isLoadingOccupants: MutableState<Boolean>,
    occupantsList: MutableState<List<String>>,
    showOccupantsDialog: MutableState<Boolean>,
) {
    isLoadingOccupants.value = true
    occupantsList.value = xmppManager.getRoomOccupantList(roomJid)
    // The list is assigned before the dialog opens. If getRoomOccupantList throws, these steps are
    // skipped and isLoadingOccupants stays true.
    showOccupantsDialog.value = true
    isLoadingOccupants.value = false
}
