/*
 * Holds one fully loaded message, with recipients and plain body.
 */
package org.zentadex.talk24.data.mail

data class MailMessage(
    val id: String,
    val subject: String,
    val from: String,
    val to: String,
    val receivedAt: String,
    val body: String,
    val isUnread: Boolean = true
)
