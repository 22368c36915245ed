/*
 * Deletes a list of chats one at a time, skipping entries that point at the same conversation.
 */
package org.zentadex.talk24.data

import java.util.Locale

import kotlin.text.substringBefore

import org.zentadex.talk24.model.OpenChatThread

internal suspend fun XmppManager.deleteChatsBody(chats: List<OpenChatThread>) {
    chats
        .distinctBy { chat ->
            "${chat.isGroupChat}:${chat.contactJid.substringBefore('/').lowercase(Locale.US)}"
        }
        .forEach { chat ->
            deleteChat(chat.contactJid, chat.isGroupChat).join()
        }
}
