/*
 * Emits the captured room JID, normalized by the manager at emit time, into _roomAudioStageEvents.
 */
package org.zentadex.talk24.data

internal class MucRoomAudioStageEmitter(private val manager: XmppManager, private val roomJid: String) {
    suspend operator fun invoke() {
        manager._roomAudioStageEvents.emit(manager.normalizeRoomJid(roomJid))
    }
}
