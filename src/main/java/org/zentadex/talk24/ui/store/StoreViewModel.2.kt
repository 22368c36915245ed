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
    private val xmppManager = XmppManager.getInstance(application)
    private val _state = MutableStateFlow(StoreUiState())
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    fun buyEntryMessage(
        product: StoreProduct,
        message: String,
    ) {
        viewModelScope.launch {
            // Clear the previous error and success flag first, so a stale result never shows while
            // this purchase is running.
            _state.value = _state.value.copy(loading = true, error = null, purchaseSuccess = null)
            // Any throw from the account lookup, the command, the refresh or the notification
            // lands in onFailure. A purchase that went through but whose refresh failed is
            // therefore shown as a Purchase error.
            runCatching {
                val account = currentAccount()
                execute(
                    commandHost = account.host,
                    node = "talk24-store/buy-entry",
                    "product_id" to product.id,
                    "message" to message.trim(),
                )
                // Refresh the store, record the purchase, then flag success on the fresh state.
                loadStoreState().also { successState ->
                    recordPurchaseNotification(product, successState)
                }.copy(purchaseSuccess = "purchase_ok")
            }.onSuccess {
                // The refreshed state replaces the whole state, including loading.
                _state.value = it
            }.onFailure {
                // Keep the previously loaded store data and only mark the failure, tagged as a
                // purchase error.
                _state.value =
                    _state.value.copy(
                        loading = false,
                        error = xmppManager.userSafeError(it),
                        errorContext = StoreErrorContext.Purchase,
                    )
            }
        }
    }

    fun buyRoom(
        product: StoreProduct,
        roomName: String,
        title: String,
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null, purchaseSuccess = null)
            runCatching {
                val account = currentAccount()
                // Room name and title are sent trimmed.
                execute(
                    commandHost = account.host,
                    node = "talk24-store/buy-room",
                    "product_id" to product.id,
                    "room_name" to roomName.trim(),
                    "title" to title.trim(),
                )
                // Refresh the store, record the purchase, then flag success on the fresh state.
                loadStoreState().also { successState ->
                    recordPurchaseNotification(product, successState)
                }.copy(purchaseSuccess = "purchase_ok")
            }.onSuccess {
                _state.value = it
            }.onFailure {
                _state.value =
                    _state.value.copy(
                        loading = false,
                        error = xmppManager.userSafeError(it),
                        errorContext = StoreErrorContext.Purchase,
                    )
            }
        }
    }
}
