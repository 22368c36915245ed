/*
 * Holds one message-list row: sender, time, preview and unread flag.
 */
package org.zentadex.talk24.data.mail

data class MailSummary(
    val id: String,
    val subject: String,
    val from: String,
    val receivedAt: String,
    val preview: String,
    val isUnread: Boolean = true
)
