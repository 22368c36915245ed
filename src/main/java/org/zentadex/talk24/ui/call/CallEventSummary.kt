/*
 * Summary of one call event, with empty strings and zero times as defaults.
 */
package org.zentadex.talk24.ui.call

data class CallEventSummary(
    val callId: String = "",
    val direction: String = "",
    val status: String = "",
    val startedAt: Long = 0L,
    val endedAt: Long = 0L,
    val durationSeconds: Long = 0L,
)
