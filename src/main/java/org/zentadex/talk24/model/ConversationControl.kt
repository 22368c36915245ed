/*
 * Per-conversation mute and call-block flags plus a last-cleared timestamp, all defaulting to
 * false or zero.
 */
package org.zentadex.talk24.model

data class ConversationControl(
    val muteNotifications: Boolean = false,
    val muteMessages: Boolean = false,
    val lastClearedTimestamp: Long = 0L,
    val muteCalls: Boolean = false,
    val blockCalls: Boolean = false
)
