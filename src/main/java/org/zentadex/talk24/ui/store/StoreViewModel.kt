package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.StoreSnapshot
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RechargeAgentContact

class StoreViewModel(private val xmppManager: XmppManager) : ViewModel() {
    private var refreshJob: Job? = null
    private var roomCheckJob: Job? = null
    private var roomRentalCheckJob: Job? = null

    // A cached snapshot is only used when it belongs to the account that was last signed in.
    private val cachedStore: StoreSnapshot? = xmppManager.uiSnapshotCache.readStore()?.takeIf { cached ->
        val currentJid = xmppManager.currentSettingsSnapshot().lastUsername.substringBefore('/').lowercase()
        // With no remembered username, any cached snapshot is accepted.
        currentJid.isBlank() || cached.jid.lowercase() == currentJid
    }

    /**
     * Cached values are shown while the first load runs.
     */
    private val _state = MutableStateFlow(
        StoreUiState(
            loading = true,
            walletBalance = cachedStore?.walletBalance ?: 0,
            levelStatus = cachedStore?.levelStatus ?: StoreUiState().levelStatus,
            activeSubscriptions = cachedStore?.activeSubscriptions
        )
    )
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    init {
        // Reload the store whenever the signed-in user or the session revision changes.
        viewModelScope.launch {
            // Pairing the JID with the revision means a repeated emission of the same pair does
            // not reload.
            combine(
                xmppManager.authenticatedUserJid.filterNotNull().distinctUntilChanged(),
                xmppManager.sessionReadyRevision
            ) { jid, revision -> jid to revision }
                .distinctUntilChanged()
                .collect { refresh() }
        }
    }

    /**
     * Cancelling the previous job keeps an older load from overwriting a newer one. On failure the
     * earlier values stay on screen and only the loading flag and error change.
     */
    fun refresh() { refreshJob?.cancel(); refreshJob = viewModelScope.launch { _state.value = _state.value.copy(loading = true, errorMessage = null, walletMessage = null); runCatching { loadStoreStateWithRetry() }.onSuccess { freshState -> _state.value = freshState; persistSnapshot(freshState) }.onFailure { error -> _state.value = _state.value.copy(loading = false, errorMessage = xmppManager.userSafeError(error)) } } }

    private suspend fun loadStoreStateWithRetry(): StoreUiState {
        var lastError: Throwable? = null
        // At most two attempts with a 700 ms pause after the first failure; a success returns
        // straight out of the function.
        repeat(2) { attempt ->
            try {
                return loadStoreState()
            } catch (error: Throwable) {
                lastError = error
                if (attempt == 0) {
                    delay(700)
                }
            }
        }
        throw lastError ?: IllegalStateException("store_refresh_failed")
    }

    private fun persistSnapshot(state: StoreUiState) {
        val nowSeconds = System.currentTimeMillis() / 1_000
        // A subscription counts as active when flagged, when its expiry is 0 (taken as no expiry),
        // or when its expiry in epoch seconds is still ahead.
        val activeSubscriptions = state.subscriptions.count { it.active || it.expiresAt == 0L || it.expiresAt > nowSeconds }
        xmppManager.uiSnapshotCache.writeStore(StoreSnapshot(
            jid = state.levelStatus.jid,
            walletBalance = state.walletBalance,
            activeSubscriptions = activeSubscriptions,
            levelStatus = state.levelStatus
        ))
    }

    fun requestRechargeFromAgent(agent: RechargeAgentContact) {
        viewModelScope.launch {
            runCatching { xmppManager.requestRechargeFromAgent(agent.agentJid) }
                .onSuccess { _state.value = _state.value.copy(walletMessage = "recharge_request_sent") }
                .onFailure { error -> _state.value = _state.value.copy(errorMessage = error.message, errorContext = StoreErrorContext.Store) }
        }
    }
}
