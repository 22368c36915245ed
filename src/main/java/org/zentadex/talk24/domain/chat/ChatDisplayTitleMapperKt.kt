/*
 * Derives chat titles from JIDs and room directory data; room titles prefer the cleaned first line
 * of the directory subject and otherwise fall back to the JID localpart.
 */
@file:JvmName("ChatDisplayTitleMapperKt")

package org.zentadex.talk24.domain.chat

import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.util.toUsername

// Reine Mapper zur Ableitung von Chat-Titeln.
fun directChatDisplayTitle(contactJid: String): String =
    contactJid.toUsername().ifBlank { contactJid }

fun roomChatFallbackTitle(contactJid: String): String =
    contactJid.substringBefore('@').ifBlank { contactJid }

fun roomChatDisplayTitle(contactJid: String, directory: RoomDirectory): String =
    directory.subject.cleanRoomSubjectTitle() ?: roomChatFallbackTitle(contactJid)

/**
 * Joins the room title with everything after the first '/', e.g. "lobby@conf/anna" without a
 * usable subject gives "lobby/anna".
 */
fun roomPrivateChatDisplayTitle(contactJid: String, directory: RoomDirectory): String =
    "${roomChatDisplayTitle(contactJid, directory)}/${contactJid.substringAfter('/')}"

// Erste Zeile des Raum-Themas; leere oder generische TALK-24-Titel ergeben null.
private fun String?.cleanRoomSubjectTitle(): String? {
    // Null, empty or whitespace-only first lines return null early.
    val subject =
        this
            ?.substringBefore('\n')
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return null
    // Both spellings are ignored case-insensitively.
    if (subject.startsWith("TALK 24", ignoreCase = true)) return null
    if (subject.startsWith("TALK24", ignoreCase = true)) return null
    return subject
}
