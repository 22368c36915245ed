/*
 * Tells whether a voice call belongs to the one-to-one conversation with contactJid.
 */
package org.zentadex.talk24.ui.call

import java.util.Locale

import org.zentadex.talk24.domain.chat.ChatConversationKind

fun voiceCallMatchesConversation(
    call: VoiceCallUi,
    ownerJid: String,
    contactJid: String,
    conversationKind: ChatConversationKind,
): Boolean {
    if (call.callId.isBlank()) return false
    // Room, room-private and system notification conversations never match a call.
    if (conversationKind == ChatConversationKind.Room ||
        conversationKind == ChatConversationKind.RoomPrivate ||
        conversationKind == ChatConversationKind.SystemNotification
    ) {
        return false
    }
    val ownerBare = ownerJid.substringBefore("/").lowercase(Locale.US)
    val contactBare = contactJid.substringBefore("/").lowercase(Locale.US)
    val callerBare = call.caller.substringBefore("/").lowercase(Locale.US)
    val calleeBare = call.callee.substringBefore("/").lowercase(Locale.US)
    // Matches when the contact called the owner or left the callee blank, or when the owner called
    // the contact. For example, caller "bob@x/p", empty callee and contact "Bob@x" match.
    return (callerBare == contactBare && (calleeBare.isBlank() || calleeBare == ownerBare)) ||
        (calleeBare == contactBare && callerBare == ownerBare)
}
