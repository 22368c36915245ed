package org.zentadex.talk24.util

/**
 * The local part of a JID: "alice@host/phone" and "room@conference.host" give "alice" and "room".
 * A bare domain or a plain name has no "@", so it comes back without its resource. Null gives "".
 */
fun String?.toUsername(): String =
    this.orEmpty().trim().substringBefore('/').substringBefore('@')

@JvmName("usernameOf")
fun toUsername(jid: String?): String = jid.toUsername()
