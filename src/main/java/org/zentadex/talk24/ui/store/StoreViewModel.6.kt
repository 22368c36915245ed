package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager

// Room-name checks: one for ad rooms and one for room rentals. Each cancels its
// previous check, updates the UI state, waits briefly, then asks the server
// whether the room exists.
class StoreViewModel(
    private val xmppManager: XmppManager
) : ViewModel() {

    private val _state = MutableStateFlow(StoreUiState())
    private var roomCheckJob: Job? = null
    private var roomRentalCheckJob: Job? = null

    fun checkAdRoomName(roomName: String) {
        val clean = roomName.trim()
        // Cancel before the blank check so a pending check cannot overwrite Idle afterwards.
        roomCheckJob?.cancel()

        if (clean.isBlank()) {
            _state.value = _state.value.copy(roomExistenceState = RoomExistenceState.Idle)
            return
        }

        roomCheckJob = viewModelScope.launch {
            _state.value = _state.value.copy(roomExistenceState = RoomExistenceState.Checking)
            // With the cancel above, this pause debounces input: only a name left unchanged for
            // 350 ms reaches the server.
            delay(350)

            // A failed lookup counts as not existing, so errors show as Missing.
            val exists = runCatching { xmppManager.roomExistsByName(clean) }
                .getOrDefault(false)

            _state.value = _state.value.copy(
                roomExistenceState = if (exists) {
                    RoomExistenceState.Exists
                } else {
                    RoomExistenceState.Missing
                }
            )
        }
    }

    fun checkRoomRentalName(roomName: String) {
        val clean = roomName
            .trim()
            .substringBefore("@")
            .substringBefore("/")
        roomRentalCheckJob?.cancel()

        if (clean.isBlank()) {
            _state.value = _state.value.copy(roomRentalAvailability = RoomRentalAvailability.Idle)
            return
        }

        roomRentalCheckJob = viewModelScope.launch {
                _state.value = _state.value.copy(roomRentalAvailability = RoomRentalAvailability.Checking)
                delay(350)

                val ref = runCatching { currentAccount() }.getOrNull()
                val mucHost = xmppManager.currentSettingsSnapshot().mucHost
                val fullJid = "$clean@$mucHost"
                // Ownership comes only from the cached audit rooms, matched case-insensitively on
                // the full room address.
                val ownByCache = _state.value.auditRooms.any { room ->
                    room.roomJid.equals(fullJid, ignoreCase = true)
                }

                // A failed lookup counts as not existing, so errors show as Available.
                val roomExists = runCatching { xmppManager.roomExistsByName(clean) }
                    .getOrDefault(false)
                // Existence is checked first, so a missing room is Available whatever the cache
                // holds.
                val availability = when {
                    !roomExists -> RoomRentalAvailability.Available
                    ownByCache -> RoomRentalAvailability.OwnedByYou
                    ref == null -> RoomRentalAvailability.OwnedByOther
                    else -> RoomRentalAvailability.OwnedByOther
                }

                _state.value = _state.value.copy(roomRentalAvailability = availability)
            }
    }

}
