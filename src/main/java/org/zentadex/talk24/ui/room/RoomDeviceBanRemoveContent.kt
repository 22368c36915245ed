package org.zentadex.talk24.ui.room

import androidx.compose.runtime.Composable
import org.zentadex.talk24.domain.room.RoomDeviceBanUi

/** One device-ban row (RoomDeviceBanRow) whose remove action hands back the whole ban. */
@Composable
internal fun RoomDeviceBanRemoveContent(onRemove: (RoomDeviceBanUi) -> Unit, ban: RoomDeviceBanUi) {
    RoomDeviceBanRow({ onRemove(ban) }, ban).Content()
}
