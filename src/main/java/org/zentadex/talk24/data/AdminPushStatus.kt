/*
 * Immutable status record; only ok is required, strings default to empty and error fields to null.
 */
package org.zentadex.talk24.data

data class AdminPushStatus(
    val ok: Boolean,
    val configured: Boolean = false,
    val projectId: String = "",
    val source: String = "",
    val clientEmail: String = "",
    val accessTokenOk: Boolean = false,
    val errorCode: String? = null,
    val error: String? = null
)
