package org.zentadex.talk24.data

/** Exposes the manager's room JID normalization as a function. */
internal class RoomJidNormalizer(
    private val receiver: XmppManager,
) : (String) -> String by receiver::normalizeRoomJid
