package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.StoreProduct

class StoreViewModel(
    private val xmppManager: XmppManager,
) : ViewModel() {
    private val _state = MutableStateFlow(StoreUiState())
    val state: StateFlow<StoreUiState> = _state.asStateFlow()
    fun buyRoomAuditBulk(product: StoreProduct, roomJids: List<String>) {
        viewModelScope.launch {
            // Clears the previous error and success marker so a stale message is not shown during
            // this attempt.
            _state.value = _state.value.copy(isLoading = true, error = null, lastSuccess = null)
            try {
                val ref = currentAccount()
                // Ids are trimmed, blanks dropped and duplicates removed so each room is bought
                // once; commands run one at a time, so a failure skips the remaining rooms while
                // earlier purchases stay done.
                roomJids
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .forEach { jid ->
                        execute(
                            commandHost = ref.host,
                            node = "talk24-store/buy-room-audit",
                            answers = arrayOf("product_id" to product.id, "room_jid" to jid),
                        )
                    }
                // Reached even when no id survives filtering, so an empty list still reloads and
                // records a notification.
                val loaded = loadStoreState()
                // One notification for the whole bulk purchase, based on the refreshed state.
                recordPurchaseNotification(product, loaded)
                _state.value = loaded.copy(lastSuccess = "purchase_ok")
            } catch (e: Throwable) {
                // Keeps the last loaded state and clears loading, so earlier data stays visible
                // beside the error.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(e),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }
    /**
     * Activates the entry subscription [productId] on the current account's store host,
     * then reloads the store state.
     */
    fun activateEntrySubscription(
        productId: String,
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, lastSuccess = null)
            try {
                val ref = currentAccount()
                execute(
                    commandHost = ref.host,
                    node = "talk24-store/activate-entry",
                    answers = arrayOf("product_id" to productId),
                )
                val loaded = loadStoreState()
                _state.value = loaded.copy(lastSuccess = "entry_activated")
            } catch (e: Throwable) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(e),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }
}
