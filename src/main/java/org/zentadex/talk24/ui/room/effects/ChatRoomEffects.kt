package org.zentadex.talk24.ui.room.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.zentadex.talk24.ui.chat.ChatViewModel

/** Reloads a room's directory and audit availability when its chat screen comes (back) up. */
@Composable
fun ChatRoomResumeRefreshEffect(model: ChatViewModel, isGroupChat: Boolean) {
    LaunchedEffect(model, isGroupChat) {
        if (!isGroupChat) return@LaunchedEffect
        model.refreshRoomDirectory()
        // The probe needs the directory's affiliation and primary owner: it runs again as they load.
        model.roomDirectory.map { it.currentUserAffiliation to it.primaryOwnerJid }.distinctUntilChanged()
            .collect { model.refreshRoomAuditAvailability() }
    }
}

/** Checks the room's paid tools once joined, and again when our affiliation changes. */
@Composable
fun RoomPaidToolsRefreshEffect(model: ChatViewModel, isGroupChat: Boolean, isJoined: Boolean, affiliation: String) {
    LaunchedEffect(isGroupChat, isJoined, affiliation) {
        if (isGroupChat && isJoined) model.refreshRoomPaidTools()
    }
}
