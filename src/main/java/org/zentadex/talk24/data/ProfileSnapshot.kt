/*
 * Groups one account's profile fields; avatar may be null, and the birth date is stored as three
 * separate ints.
 */
package org.zentadex.talk24.data

data class ProfileSnapshot(
    val jid : String,
    val nickname: String,
    val bio: String,
    val avatar: ByteArray?,
    val language: String,
    val gender: String,
    val birthDay: Int,
    val birthMonth: Int,
    val birthYear: Int,
    val interests: List<String>,
    val recoveryEmail: String
)
