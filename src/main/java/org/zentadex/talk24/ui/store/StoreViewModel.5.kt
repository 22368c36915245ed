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

    // Purchase actions run their work in the view model scope and then publish the resulting state.
    fun buyMixChannel(
        product: StoreProduct,
        channelId: String,
        title: String,
        language: String,
        category: String,
    ) {
        viewModelScope.launch {
            // Clear any earlier error and message so a leftover result is not shown while this
            // purchase runs.
            _state.value = _state.value.copy(isPurchasing = true, error = null, message = null)
            // Any exception in this block, including one from currentAccount, is reported through
            // onFailure with the Purchase error context.
            runCatching {
                val account = currentAccount()
                execute(
                    commandHost = account.host,
                    node = "talk24-store/buy-mix-channel",
                    answers = arrayOf(
                        "product_id" to product.id,
                        "channel_id" to channelId,
                        "title" to title,
                        "language" to language,
                        "category" to category,
                    ),
                )
                // The store state is reloaded after the command so the published state and the
                // notification both come from the fresh data.
                val loaded = loadStoreState()
                recordPurchaseNotification(product, loaded)
                loaded.copy(message = "purchase_ok")
            }.onSuccess {
                // On success the whole state is replaced by the reloaded one. isPurchasing is only
                // reset explicitly on failure.
                _state.value = it
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isPurchasing = false,
                    error = xmppManager.userSafeError(error),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

    fun buyRoomAnnouncement(
        product: StoreProduct,
        roomName: String,
        includeNickname: Boolean,
        nickname: String,
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isPurchasing = true, error = null, message = null)
            runCatching {
                val account = currentAccount()
                // The nickname is trimmed once so the same value is saved and sent. A nickname of
                // only spaces is not saved as the default.
                val selectedNickname = nickname.trim()
                if (includeNickname && selectedNickname.isNotBlank()) {
                    // This runs before the command, so the default stays changed even if the
                    // purchase then fails.
                    xmppManager.updateDefaultMucNickname(selectedNickname)
                }
                // When includeNickname is false, the nickname answer is sent empty whatever was
                // typed.
                execute(
                    commandHost = account.host,
                    node = "talk24-store/buy-room-ad",
                    answers = arrayOf(
                        "product_id" to product.id,
                        "room_name" to roomName.trim(),
                        "include_nickname" to includeNickname.toString(),
                        "nickname" to if (includeNickname) selectedNickname else "",
                    ),
                )
                val loaded = loadStoreState()
                recordPurchaseNotification(product, loaded)
                loaded.copy(message = "purchase_ok")
            }.onSuccess {
                _state.value = it
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isPurchasing = false,
                    error = xmppManager.userSafeError(error),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

}
