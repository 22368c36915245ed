/*
 * Holds one immutable snapshot of the anonymous chat screen: loading, matching and waiting flags,
 * which profile fields are missing, the daily match quota, the allowed filters and media and
 * message limits, the match conditions in effect, the message list and error details. The user's
 * age preferences stay as raw strings, separate from the integer ages in effect.
 */
package org.zentadex.talk24.ui.anonymous

/**
 * The defaults describe a fresh screen: nothing loading or matched, profile complete, service
 * enabled, 5 of 5 matches left, every filter off and target gender "any". As a data class, it is
 * changed through copy, which makes a new instance.
 */
data class AnonymousChatState(
    val loading: Boolean = false,
    val available: Boolean = false,
    val matched: Boolean = false,
    val sessionMinimized: Boolean = false,
    val waiting: Boolean = false,
    val profileComplete: Boolean = true,
    val serviceEnabled: Boolean = true,
    val missingGender: Boolean = false,
    val missingBirthDate: Boolean = false,
    val missingInterests: Boolean = false,
    val sessionId: String = "",
    val remaining: Int = 5,
    val dailyLimit: Int = 5,

    // 筛选能力与消息、媒体数量限制。
    val canGenderFilter: Boolean = false,
    val canAgeFilter: Boolean = false,
    val canInterestMatch: Boolean = false,
    val canStylePack: Boolean = false,
    val maxImages: Int = 5,
    val maxVideos: Int = 2,
    val maxAudios: Int = 0,
    val messageMax: Int = 1600,

    // 当前生效的匹配条件。
    val activeTargetGender: String = "any",
    val activeMinAge: Int = 0,
    val activeMaxAge: Int = 0,
    val activeMatchInterests: List<String> = emptyList(),
    val isUploading: Boolean = false,
    val profileInterests: List<String> = emptyList(),
    val messages: List<AnonymousMessage> = emptyList(),
    val result: String = "",
    val errorCode: String = "",
    val serverErrorMessage: String = "",
    val error: String? = null,

    // 用户输入的匹配偏好。
    val targetGender: String = "any",
    val minAge: String = "",
    val maxAge: String = "",
    val matchInterests: List<String> = emptyList()
)
