/*
 * Immutable audit screen snapshot; defaults mean idle, empty and error-free.
 */
package org.zentadex.talk24.ui.room

data class RoomAuditUiState(
    val isLoading: Boolean = false,
    val events: List<RoomAuditEvent> = emptyList(),
    val error: String? = null
)
