/*
 * Captures one ChatMessage and, when invoked, suspends to emit it into the manager's
 * _entryMessages.
 */
package org.zentadex.talk24.data

import org.zentadex.talk24.model.ChatMessage

internal class MucEntryMessageEmitter(private val manager: XmppManager, private val message: ChatMessage) {

    suspend operator fun invoke() {
        manager._entryMessages.emit(message)
    }
}
