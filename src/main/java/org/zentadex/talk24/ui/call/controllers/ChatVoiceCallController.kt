package org.zentadex.talk24.ui.call.controllers

import org.zentadex.talk24.ui.call.VoiceCallCoordinator

/**
 * The chat screen's call actions. They go to the app-wide coordinator when the chat has one, and
 * to the chat's own fallback controller otherwise.
 */
class ChatVoiceCallController(
    private val contactJid: String,
    private val canStartCall: () -> Boolean,
    private val voiceCallCoordinator: VoiceCallCoordinator?,
    private val fallbackController: ChatVoiceCallFallbackController,
) {
    fun start() {
        // Read at call time: rooms, room-private chats and system notifications start nothing.
        if (!canStartCall()) return
        if (voiceCallCoordinator != null) voiceCallCoordinator.start(contactJid) else fallbackController.start()
    }

    fun accept() {
        if (voiceCallCoordinator != null) voiceCallCoordinator.accept() else fallbackController.accept()
    }

    fun decline() {
        if (voiceCallCoordinator != null) {
            voiceCallCoordinator.decline()
        } else {
            fallbackController.finish("decline", "talk24-voice-call/decline")
        }
    }

    fun end() {
        if (voiceCallCoordinator != null) {
            voiceCallCoordinator.end()
        } else {
            fallbackController.finish("end", "talk24-voice-call/end")
        }
    }

    fun clear() {
        if (voiceCallCoordinator != null) voiceCallCoordinator.clear() else fallbackController.clear()
    }

    fun refreshStatus() {
        if (voiceCallCoordinator != null) voiceCallCoordinator.refreshStatus() else fallbackController.refreshStatus()
    }
}
