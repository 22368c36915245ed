/*
 * Pairs a service JID with an optional, nullable display name.
 */
package org.zentadex.talk24.model

data class ServerService(
    val serviceJid: String,
    val serviceName: String?,
)
