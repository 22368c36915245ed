/*
 * Pairs a MailContext with its createdAt timestamp as an immutable value.
 */
package org.zentadex.talk24.data.mail

internal data class CachedMailContext(
    val context: MailContext,
    val createdAt: Long,
)
