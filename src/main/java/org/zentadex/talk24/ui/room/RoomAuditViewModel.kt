/*
 * Loads a room's audit log through a server ad hoc command and exposes it as a state flow.
 * Construction and every query change start a refresh, which runs in the view-model scope, parses
 * the returned form and publishes either the events or a user-facing error. A generation counter
 * lets only the newest refresh publish its result.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager

class RoomAuditViewModel(private val xmppManager: XmppManager, private val roomJid: String) : ViewModel() {
    private val _state = MutableStateFlow(RoomAuditUiState(isLoading = true))
    val state: StateFlow<RoomAuditUiState> = _state.asStateFlow()
    var query by mutableStateOf("")
        private set
    /**
     * Bumped on each refresh; a launch whose number is no longer current discards its result.
     */
    private var refreshGeneration = 0

    init { refresh() }

    fun updateQuery(value: String) {
        // The query is capped at 80 characters before it is sent.
        query = value.take(80)
        refresh()
    }

    fun refresh() {
        val generation = ++refreshGeneration
        viewModelScope.launch {
            // Keeps the previous events visible while loading and clears only the old error.
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching {
                val commandJid = commandHost()
                // The trimmed query and a fixed cap of 100 events go to the command.
                val form = xmppManager.executeAdHocCommand(
                    commandJid,
                    "talk24-room-audit/list",
                    mapOf("room_jid" to listOf(roomJid), "query" to listOf(query.trim()), "limit" to listOf("100"))
                )
                parseRoomAuditEvents(form)
            }.onSuccess { events ->
                if (generation != refreshGeneration) return@onSuccess
                _state.value = RoomAuditUiState(isLoading = false, events = events)
            }.onFailure { error ->
                if (generation != refreshGeneration) return@onFailure
                _state.value = RoomAuditUiState(isLoading = false, error = xmppManager.userSafeError(error))
            }
        }
    }

    // The room's domain without the "conference." prefix, or the own account's domain if the room JID has none.
    private suspend fun commandHost(): String {
        val domain = roomJid.substringAfter("@", "")
        val conferenceHost = domain.removePrefix("conference.")
        if (conferenceHost.isNotBlank()) return conferenceHost
        // Suspends until the authenticated JID flow emits; a null JID gives an empty host.
        val ownJid = xmppManager.authenticatedUserJid.first().orEmpty()
        return ownJid.substringAfter("@", "")
    }
}
