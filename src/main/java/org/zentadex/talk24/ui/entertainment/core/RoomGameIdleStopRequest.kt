/*
 * Names one idle game to stop, with a key capturing its state.
 */
package org.zentadex.talk24.ui.entertainment.core

data class RoomGameIdleStopRequest(
    val kind: RoomGameIdleKind,
    val id: String,
    val key: String
)
