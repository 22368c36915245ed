package org.zentadex.talk24.domain.chat

/**
 * Chosen by resolveChatConversationKind from the contact JID and group flag.
 */
enum class ChatConversationKind {
    // Direkte 1:1-Chats zwischen zwei Usern.
    Direct,
    // Öffentliche Raumkonversationen.
    Room,
    // Private Konversationen innerhalb eines Raumes (z. B. roomjid/nick).
    RoomPrivate,
    // Systemkonversationen wie Notifications.
    SystemNotification
}
