/*
 * Binds a JmapSession to one account id as an immutable value.
 */
package org.zentadex.talk24.data.mail

internal data class MailContext(
    val session: JmapSession,
    val accountId: String,
)
