/*
 * Turns roster data and a server data form into rows for the settings screens.
 * buildConversationItems merges open chats and contacts by lowercased JID and sorts them by title.
 * parseTrustedDevices reads " | "-separated device entries, and a null form or missing field gives
 * an empty list.
 */
package org.zentadex.talk24.ui.settings

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.util.toUsername

fun buildConversationItems(
    contacts: List<Contact>,
    openChats: List<OpenChatThread>
): List<ConversationControlUiItem> {
    // Insertion-ordered map, so rows with equal lowercased titles keep chats before contacts after
    // the stable sort.
    val result = LinkedHashMap<String, ConversationControlUiItem>()

    // Chat and contact keys share the "contact:" prefix, so a contact with an open chat appears
    // once, as its chat entry.
    openChats.forEach { thread ->
        result["contact:${thread.contactJid.lowercase()}"] = ConversationControlUiItem(
            conversationId = thread.contactJid,
            title = toUsername(thread.contactJid),
            subtitle = thread.contactJid,
            isGroupChat = thread.isGroupChat
        )
    }

    contacts.forEach { contact ->
        val conversationId = contact.jid.toString()
        val key = "contact:${conversationId.lowercase()}"
        val title = contact.name?.takeIf { it.isNotBlank() } ?: toUsername(conversationId)
        // putIfAbsent keeps an existing chat row, or the first contact for that JID; repeated
        // chats instead overwrite, so the last one wins.
        result.putIfAbsent(
            key,
            ConversationControlUiItem(
                conversationId = conversationId,
                title = title,
                subtitle = conversationId,
                isGroupChat = false
            )
        )
    }

    return result.values.sortedBy { it.title.lowercase() }
}

fun parseTrustedDevices(form: DataForm?): List<TrustedDeviceUiItem> {
    val entries = form?.getField("devices")?.valuesAsString.orEmpty()
    return entries.mapNotNull { entry ->
        val parts = entry.split(" | ")
        // Entries with fewer than five parts are dropped, and parts six and seven are optional;
        // for example "a | d1 | x | 5 | TRUE" gives deviceNumber 0, trustedAt 5, trustedByPassword
        // true and an empty fingerprint.
        if (parts.size < 5) return@mapNotNull null
        TrustedDeviceUiItem(
            identity = parts.getOrNull(0).orEmpty(),
            deviceId = parts.getOrNull(1).orEmpty(),
            deviceNumber = parts.getOrNull(2)?.toLongOrNull() ?: 0L,
            trustedAt = parts.getOrNull(3)?.toLongOrNull() ?: 0L,
            trustedByPassword = parts.getOrNull(4)?.equals("true", ignoreCase = true) == true,
            fingerprint = parts.getOrNull(5).orEmpty(),
            isThisDevice = parts.getOrNull(6)?.equals("true", ignoreCase = true) == true
        )
    }
}
