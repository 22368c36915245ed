package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.data.XmppManager

class StoreViewModel(private val xmppManager: XmppManager) : ViewModel() {
    private val _state = MutableStateFlow(StoreUiState())
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    fun clearMessage() {
        _state.value = _state.value.copy(error = null, messageKey = null, rechargeMessageKey = null)
    }

    fun transferFromAgency(targetUsername: String, amount: String, note: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, messageKey = null, rechargeMessageKey = null)
            // runCatching also covers the reload, so a command the server already carried out
            // still shows as a Purchase error if loadStoreState fails afterwards.
            runCatching {
                val account = currentAccount()
                // Free-text inputs are trimmed before sending.
                execute(
                    commandHost = account.host,
                    node = STORE_RECHARGE_AGENT_NODE,
                    "target" to targetUsername.trim(),
                    "amount" to amount.trim(),
                    "note" to note.trim(),
                )
                // The loaded state replaces the old one entirely, with only the recharge message
                // key set on top.
                loadStoreState().copy(rechargeMessageKey = "recharge_transfer_ok")
            }.onSuccess { refreshed ->
                _state.value = refreshed
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(error),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

    fun createCryptoInvoice(symbol: String, network: String, amount: String, target: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, messageKey = null)
            runCatching {
                val account = currentAccount()
                val form = execute(
                    commandHost = account.host,
                    node = STORE_CRYPTO_CREATE_NODE,
                    "symbol" to symbol,
                    "network" to network,
                    "amount" to amount.trim(),
                    "target" to target,
                )
                // The result form is parsed before the reload, so a form that cannot be parsed
                // fails the action without refreshing the state.
                val invoice = parseCreatedCryptoInvoice(form)
                loadStoreState().copy(cryptoInvoice = invoice, messageKey = "crypto_invoice_created")
            }.onSuccess { refreshed ->
                _state.value = refreshed
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(error),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

    // Each answer is sent as a single-valued field of the ad-hoc command form.
    private suspend fun execute(commandHost: String, node: String, vararg answers: Pair<String, String>): DataForm =
        withTimeout(12_000L) {
            // After 12 seconds withTimeout throws TimeoutCancellationException, which the callers'
            // runCatching turns into a Purchase error. If a key repeats, associate keeps the last
            // pair.
            xmppManager.executeAdHocCommand(commandHost, node, answers.associate { it.first to listOf(it.second) })
        }

    private companion object {
        const val STORE_RECHARGE_AGENT_NODE = "talk24-store/recharge-agent"
        const val STORE_CRYPTO_CREATE_NODE = "talk24-store/crypto-create"
    }
}
