/*
 * Saves the user's profile edits in order: settings language, the XmppManager profile update, a
 * best-effort server command, the optional default MUC nickname, and then the view model fields
 * and a persisted snapshot. Language and interests are normalized once, and every later step uses
 * those values.
 */
package org.zentadex.talk24.ui.roster

import org.zentadex.talk24.model.ProfileInterests

internal suspend fun RosterViewModel.updateMyProfile(
    languageCode: String,
    interests: List<String>,
    nick: String,
    bio: String,
    avatar: ByteArray?,
    gender: String,
    birthDay: Int,
    birthMonth: Int,
    birthYear: Int,
    mucNick: String,
    recoveryEmail: String
) {
    // Only ar, en and de are kept; "fr", for example, falls back to the current settings language.
    val normalizedLanguage = languageCode.takeIf { it == "ar" || it == "en" || it == "de" }
        ?: xmppManager.currentSettingsSnapshot().uiLanguage
    xmppManager.settingsRepository.updateLanguage(normalizedLanguage)
    val normalizedInterests = ProfileInterests.normalize(interests)
    // A null avatar means no change, so the stored avatar is sent again.
    val finalAvatar = avatar ?: myAvatar
    xmppManager.updateMyProfile(
        userNick = nick,
        bio = bio,
        userAvatarData = finalAvatar,
        languageCode = normalizedLanguage,
        gender = gender,
        birthDay = birthDay,
        birthMonth = birthMonth,
        birthYear = birthYear,
        interests = normalizedInterests
    )
    // Server-side profile sync is best effort; failures are ignored.
    runCatching {
        val account = xmppManager.getAuthenticatedUserJid().value.orEmpty()
        // Keeps the domain between "@" and any "/"; an account with no "@" gives a blank value,
        // and the command is skipped.
        val serviceJid = account.substringAfter("@", "").substringBefore("/")
        if (serviceJid.isNotBlank()) {
            xmppManager.executeAdHocCommand(
                jid = serviceJid,
                node = "talk24-anon/profile-set",
                answers = mapOf(
                    "gender" to listOf(gender),
                    "birth_day" to listOf(birthDay.toString()),
                    "birth_month" to listOf(birthMonth.toString()),
                    "birth_year" to listOf(birthYear.toString()),
                    "language" to listOf(normalizedLanguage),
                    "interests" to normalizedInterests,
                    "recovery_email" to listOf(recoveryEmail.trim())
                )
            )
        }
    }
    if (mucNick.isNotBlank()) {
        xmppManager.updateDefaultMucNickname(mucNick)
    }
    myNickname = nick
    myBio = bio
    // A null avatar leaves myAvatar as it was.
    avatar?.let { myAvatar = it }
    uiLanguage = normalizedLanguage
    profileGender = gender
    profileBirthDay = birthDay
    profileBirthMonth = birthMonth
    profileBirthYear = birthYear
    profileInterests = normalizedInterests
    profileRecoveryEmail = recoveryEmail.trim()
    persistProfileSnapshot()
}
