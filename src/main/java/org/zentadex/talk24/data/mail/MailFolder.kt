/*
 * Mail folder with id, name, optional role and an unread count defaulting to zero.
 */
package org.zentadex.talk24.data.mail

data class MailFolder(
    val id: String,
    val name: String,
    val role: String?,
    val unreadCount: Int = 0,
)
