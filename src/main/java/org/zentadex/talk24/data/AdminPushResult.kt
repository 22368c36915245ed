/*
 * Immutable result record; every field except ok has a default, so callers set only what applies.
 */
package org.zentadex.talk24.data

data class AdminPushResult(
    val ok: Boolean,
    val code: String? = null,
    val campaignId: String? = null,
    val attempted: Int = 0,
    val sent: Int = 0,
    val failed: Int = 0,
    val skipped: Boolean = false,
    val error: String? = null
)
