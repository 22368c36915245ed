/*
 * Account connection record; isActive defaults to false when not supplied.
 */
package org.zentadex.talk24.model

data class UserAccount(
    val jid: String,
    val password: String,
    val host: String,
    val port: Int,
    val isActive: Boolean = false
)
