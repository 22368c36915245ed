package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.StoreProduct

class StoreViewModel(
    private val xmppManager: XmppManager,
) : ViewModel() {
    private val _state = MutableStateFlow(StoreUiState())
    val state: StateFlow<StoreUiState> = _state

    /**
     * Same flow as buyRoomFeature, with the audit node fixed.
     */
    fun buyRoomAudit(product: StoreProduct, roomJid: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null, message = null)
            val result = runCatching {
                execute(currentAccount().host, "talk24-store/buy-room-audit", arrayOf("product_id" to product.id, "room_jid" to roomJid.trim()))
                val reloaded = loadStoreState()
                recordPurchaseNotification(product, reloaded)
                reloaded.copy(message = "purchase_ok")
            }
            result.onSuccess { _state.value = it }
            result.onFailure { _state.value = _state.value.copy(loading = false, error = xmppManager.userSafeError(it), errorContext = StoreErrorContext.Purchase) }
        }
    }

    fun buyRoomDeviceBan(product: StoreProduct, roomJid: String) {
        buyRoomFeature(product, roomJid, "talk24-store/buy-room-device-ban")
    }

    fun buyRoomVisitors(product: StoreProduct, roomJid: String) {
        buyRoomFeature(product, roomJid, "talk24-store/buy-room-visitors")
    }

    fun buyRoomPoll(product: StoreProduct, roomJid: String) {
        buyRoomFeature(product, roomJid, "talk24-store/buy-room-poll")
    }

    fun buyRoomTicTacToe(product: StoreProduct, roomJid: String) {
        buyRoomFeature(product, roomJid, "talk24-store/buy-room-tictactoe")
    }

    fun buyRoomAudioStage(product: StoreProduct, roomJid: String) {
        buyRoomFeature(product, roomJid, "talk24-store/buy-room-audio-stage")
    }

    fun buyRoomEntertainment(product: StoreProduct, roomJid: String) {
        buyRoomFeature(product, roomJid, "talk24-store/buy-room-entertainment")
    }

    fun markRoomFeatureNotReady() {
        // Leaves loading as it is.
        _state.value = _state.value.copy(error = "room_feature_not_ready", errorContext = StoreErrorContext.Purchase, message = null)
    }

    /**
     * Shared purchase flow for room features. The node picks the store command, and roomJid is
     * trimmed before sending.
     */
    private fun buyRoomFeature(product: StoreProduct, roomJid: String, node: String) {
        viewModelScope.launch {
            // Clears any earlier error and message so a stale result never shows beside the new
            // request.
            _state.value = _state.value.copy(loading = true, error = null, message = null)
            // Reload and notification run inside the same runCatching, so a failure there is
            // reported in the Purchase context even after execute has gone through.
            val result = runCatching {
                execute(currentAccount().host, node, arrayOf("product_id" to product.id, "room_jid" to roomJid.trim()))
                val reloaded = loadStoreState()
                recordPurchaseNotification(product, reloaded)
                // The success state comes wholly from the reload, so no field of the previous
                // state is carried over.
                reloaded.copy(message = "purchase_ok")
            }
            result.onSuccess { _state.value = it }
            // On failure the previous state is kept, and only loading, error and errorContext
            // change.
            result.onFailure { _state.value = _state.value.copy(loading = false, error = xmppManager.userSafeError(it), errorContext = StoreErrorContext.Purchase) }
        }
    }

}
