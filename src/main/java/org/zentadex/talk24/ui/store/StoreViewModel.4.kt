package org.zentadex.talk24.ui.store

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.StoreProduct

class StoreViewModel(application: Application) : ViewModel() {

    private val xmppManager = XmppManager.get(application)

    /**
     * Starts as loading so the screen shows progress until the first store state arrives.
     */
    private val _state = MutableStateFlow(StoreUiState(isLoading = true))
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    // Runs the purchase command on the account's store host, then reloads the store state
    // and records a purchase notification before publishing it.
    fun buyEmail(product: StoreProduct) {
        viewModelScope.launch {
            // Clears the previous error and status message so a stale result is not shown during
            // this purchase; errorContext is left as it was.
            _state.value = _state.value.copy(isLoading = true, lastError = null, statusMessage = null)
            runCatching {
                val ref = currentAccount()
                execute(ref.host, "talk24-store/buy-email", "product_id" to product.id)
                // A failure while reloading or recording the notification also lands in onFailure
                // with the Purchase context, even though the buy command has already run.
                loadStoreState()
                    .also { refreshed -> recordPurchaseNotification(product, refreshed) }
                    .copy(statusMessage = "purchase_ok")
            }.onSuccess { refreshed ->
                _state.value = refreshed
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    lastError = xmppManager.userSafeError(error),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

    /**
     * Same flow as buyEmail; only the store command differs.
     */
    fun buyAnonymousChat(product: StoreProduct) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, lastError = null, statusMessage = null)
            runCatching {
                val ref = currentAccount()
                execute(ref.host, "talk24-store/buy-anonymous", "product_id" to product.id)
                loadStoreState()
                    .also { refreshed -> recordPurchaseNotification(product, refreshed) }
                    .copy(statusMessage = "purchase_ok")
            }.onSuccess { refreshed ->
                _state.value = refreshed
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    lastError = xmppManager.userSafeError(error),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

}
