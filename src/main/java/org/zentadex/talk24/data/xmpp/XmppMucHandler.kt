package org.zentadex.talk24.data.xmpp

/**
 * 90_000 ms gives the room 90 seconds to reply to a join.
 */
private const val ROOM_JOIN_REPLY_TIMEOUT_MS = 90_000L
