/*
 * Classifies a chat JID into a ChatConversationKind: reserved system localparts win first, then
 * the group flag, then a resource part.
 */
@file:JvmName("ChatConversationKindKt")

package org.zentadex.talk24.domain.chat

fun resolveChatConversationKind(contactJid: String, isGroupChat: Boolean): ChatConversationKind =
    when {
        // Only the lowercased localpart is compared, so "System@host/x" is a system notification
        // even when isGroupChat is true.
        contactJid
            .substringBefore('/')
            .substringBefore('@')
            .lowercase() in setOf(
            "system",
            "system-notifications",
            "notifications"
        ) -> ChatConversationKind.SystemNotification

        // A group chat stays Room even if its JID contains '/'; only non-group JIDs with '/'
        // become RoomPrivate.
        isGroupChat -> ChatConversationKind.Room
        "/" in contactJid -> ChatConversationKind.RoomPrivate
        else -> ChatConversationKind.Direct
    }
