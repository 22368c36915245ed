/*
 * Drives the store screen by exposing a single StoreUiState flow. The flow is seeded from a cached
 * snapshot of the last signed-in account and reloaded from the server whenever the authenticated
 * user or the session revision changes. Purchase, activation, transfer and invoice actions share
 * one path: mark loading, run one ad-hoc command on the account's host through execute, rebuild
 * the whole state with loadStoreState, then publish it with a notice, or keep the old state and
 * add an error and errorContext. Room-name checks run as separate debounced jobs that only write
 * their own check fields. Only refresh writes a StoreSnapshot back to the cache, and a later
 * instance reads that snapshot back at construction.
 */
package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.data.StoreSnapshot
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RechargeAgentContact
import org.zentadex.talk24.model.StoreProduct
import org.zentadex.talk24.util.UserPrestigeCache

/**
 * Holds one mutable state flow that every action replaces through copy, so concurrent actions each
 * overwrite the whole value with whatever they last read or loaded.
 */
class StoreViewModel(private val xmppManager: XmppManager) : ViewModel() {
    /**
     * The newest refresh; refresh cancels it before starting another, so at most one reload
     * started by refresh is running.
     */
    private var refreshJob: Job? = null
    /**
     * The pending ad-room check; cancelling it makes a newer name supersede an older one that is
     * still waiting or querying.
     */
    private var roomCheckJob: Job? = null
    /**
     * Same role as roomCheckJob, but for the room-rental name field, so the two checks never
     * cancel each other.
     */
    private var roomRentalCheckJob: Job? = null

    // A cached snapshot is only used when it belongs to the account that was last signed in.
    private val cachedStore: StoreSnapshot? = xmppManager.uiSnapshotCache.readStore()?.takeIf { cached ->
        val currentJid = xmppManager.currentSettingsSnapshot().lastUsername.substringBefore('/').lowercase()
        currentJid.isBlank() || cached.jid.lowercase() == currentJid
    }

    /**
     * The state starts in loading mode, showing the cached balance, level and active-subscription
     * count until the first load replaces them; with no usable cache the fields fall back to 0 and
     * the default level status.
     */
    private val _state = MutableStateFlow(
        StoreUiState(
            isLoading = true,
            walletBalance = cachedStore?.walletBalance ?: 0,
            levelStatus = cachedStore?.levelStatus ?: StoreUiState().levelStatus,
            cachedActiveSubscriptions = cachedStore?.activeSubscriptions
        )
    )
    /**
     * Read-only view of _state for the UI.
     */
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    init {
        // Reload the store whenever the signed-in user or the session revision changes.
        viewModelScope.launch {
            // combine emits only after both flows have produced a value. Because the pair is
            // de-duplicated, a repeated jid and revision do not trigger a second reload.
            combine(
                xmppManager.authenticatedUserJid.filterNotNull().distinctUntilChanged(),
                xmppManager.sessionReadyRevision
            ) { jid, revision -> jid to revision }
                .distinctUntilChanged()
                .collect { refresh() }
        }
    }

    /**
     * Each call cancels the previous refresh, clears the error and notice, and loads with one
     * retry. On success the fresh state replaces everything and is persisted as the snapshot.
     * runCatching also catches CancellationException, so ensureActive rethrows it when this job
     * was cancelled by a newer refresh and the stale job never writes an error. A command timeout
     * is a CancellationException too, but the job is still active, so it is shown as an error.
     */
    fun refresh() { refreshJob?.cancel(); refreshJob = viewModelScope.launch { _state.value = _state.value.copy(isLoading = true, error = null, notice = null); runCatching { loadStoreStateWithRetry() }.onSuccess { freshState -> _state.value = freshState; persistSnapshot(freshState) }.onFailure { error -> ensureActive(); _state.value = _state.value.copy(isLoading = false, error = xmppManager.userSafeError(error)) } } }

    /**
     * Makes at most two attempts, returning the first state that loads successfully.
     */
    private suspend fun loadStoreStateWithRetry(): StoreUiState {
        var lastError: Throwable? = null
        repeat(2) { attempt ->
            try {
                // This return leaves loadStoreStateWithRetry itself, not just the repeat lambda,
                // because repeat is inline.
                return loadStoreState()
            } catch (error: Throwable) {
                lastError = error
                // The pause is only between the first and second attempt; after the second failure
                // the loop ends at once.
                if (attempt == 0) {
                    delay(700)
                }
            }
        }
        // Rethrows the error from the second attempt; the fallback exception only applies if no
        // attempt stored one.
        throw lastError ?: IllegalStateException("store_refresh_failed")
    }

    /**
     * Saves what the constructor reads back as cachedStore: the balance, level status, its jid,
     * and a count of subscriptions.
     */
    private fun persistSnapshot(state: StoreUiState) {
        val nowSeconds = System.currentTimeMillis() / 1_000
        // A subscription counts if it is flagged active, has expiresAt 0, or expires after now in
        // epoch seconds. For example, with nowSeconds 1000, expiresAt 0 and 1500 count, while 500
        // counts only when active is true.
        val activeSubscriptions = state.subscriptions.count { it.active || it.expiresAt == 0L || it.expiresAt > nowSeconds }
        xmppManager.uiSnapshotCache.writeStore(StoreSnapshot(
            jid = state.levelStatus.jid,
            walletBalance = state.walletBalance,
            activeSubscriptions = activeSubscriptions,
            levelStatus = state.levelStatus
        ))
    }

    /**
     * Unlike the purchase actions, this sets no loading flag and does not reload the store. On
     * failure it publishes the exception's own message with the Store error context.
     */
    fun requestRechargeFromAgent(agent: RechargeAgentContact) {
        viewModelScope.launch {
            runCatching { xmppManager.requestRechargeFromAgent(agent.agentJid) }
                .onSuccess { _state.value = _state.value.copy(notice = "recharge_request_sent") }
                .onFailure { error -> _state.value = _state.value.copy(error = error.message, errorContext = StoreErrorContext.Store) }
        }
    }

    fun buyEntryMessage(
        product: StoreProduct,
        message: String,
    ) {
        // Trims the message before sending. A failure in the command, the reload or the
        // notification leaves the previous state in place, with loading off and a Purchase error.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            runCatching {
                val account = currentAccount()
                // The named commandHost and node arguments are followed by positional pairs that
                // fill the vararg answers.
                execute(
                    commandHost = account.host,
                    node = "talk24-store/buy-entry",
                    "product_id" to product.id,
                    "message" to message.trim(),
                )
                // Refresh the store, record the purchase, then flag success on the fresh state.
                loadStoreState().also { successState ->
                    recordPurchaseNotification(product, successState)
                }.copy(notice = "purchase_ok")
            }.onSuccess {
                _state.value = it
            }.onFailure {
                _state.value =
                    _state.value.copy(
                        isLoading = false,
                        error = xmppManager.userSafeError(it),
                        errorContext = StoreErrorContext.Purchase,
                    )
            }
        }
    }

    /**
     * Sends the trimmed room name and title with the product id, then reloads and records the
     * purchase like the other purchase actions.
     */
    fun buyRoom(
        product: StoreProduct,
        roomName: String,
        title: String,
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            runCatching {
                val account = currentAccount()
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
                }.copy(notice = "purchase_ok")
            }.onSuccess {
                _state.value = it
            }.onFailure {
                _state.value =
                    _state.value.copy(
                        isLoading = false,
                        error = xmppManager.userSafeError(it),
                        errorContext = StoreErrorContext.Purchase,
                    )
            }
        }
    }

    /**
     * Same flow as buyRoomFeature, using the room-audit node. Only the room JID is trimmed, and
     * product.id is sent as given.
     */
    fun buyRoomAudit(product: StoreProduct, roomJid: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            val result = runCatching {
                execute(currentAccount().host, "talk24-store/buy-room-audit", arrayOf("product_id" to product.id, "room_jid" to roomJid.trim()))
                val reloaded = loadStoreState()
                recordPurchaseNotification(product, reloaded)
                reloaded.copy(notice = "purchase_ok")
            }
            result.onSuccess { _state.value = it }
            result.onFailure { _state.value = _state.value.copy(isLoading = false, error = xmppManager.userSafeError(it), errorContext = StoreErrorContext.Purchase) }
        }
    }

    /**
     * Each of these room add-ons only selects the command node passed to buyRoomFeature.
     */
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

    /**
     * Sets the error locally without any server call, and clears any notice so only the error is
     * shown.
     */
    fun markRoomFeatureNotReady() {
        _state.value = _state.value.copy(error = "room_feature_not_ready", errorContext = StoreErrorContext.Purchase, notice = null)
    }

    /**
     * Shared flow for per-room add-ons: run the node with the product id and trimmed room JID,
     * reload, record the notification, then publish with "purchase_ok". Any failure keeps the
     * previous state and adds a Purchase error.
     */
    private fun buyRoomFeature(product: StoreProduct, roomJid: String, node: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            val result = runCatching {
                execute(currentAccount().host, node, arrayOf("product_id" to product.id, "room_jid" to roomJid.trim()))
                val reloaded = loadStoreState()
                recordPurchaseNotification(product, reloaded)
                reloaded.copy(notice = "purchase_ok")
            }
            result.onSuccess { _state.value = it }
            result.onFailure { _state.value = _state.value.copy(isLoading = false, error = xmppManager.userSafeError(it), errorContext = StoreErrorContext.Purchase) }
        }
    }

    // Runs the purchase command on the account's store host, then reloads the store state
    // and records a purchase notification before publishing it.
    fun buyEmail(product: StoreProduct) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            runCatching {
                val ref = currentAccount()
                execute(ref.host, "talk24-store/buy-email", "product_id" to product.id)
                loadStoreState()
                    .also { refreshed -> recordPurchaseNotification(product, refreshed) }
                    .copy(notice = "purchase_ok")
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

    /**
     * Same flow as buyEmail, using the anonymous-chat node.
     */
    fun buyAnonymousChat(product: StoreProduct) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            runCatching {
                val ref = currentAccount()
                execute(ref.host, "talk24-store/buy-anonymous", "product_id" to product.id)
                loadStoreState()
                    .also { refreshed -> recordPurchaseNotification(product, refreshed) }
                    .copy(notice = "purchase_ok")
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

    // Purchase actions run their work in the view model scope and then publish the resulting state.
    fun buyMixChannel(
        product: StoreProduct,
        channelId: String,
        title: String,
        language: String,
        category: String,
    ) {
        // Unlike the other purchase actions, the channel id, title, language and category are sent
        // exactly as given, without trimming.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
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
                val loaded = loadStoreState()
                recordPurchaseNotification(product, loaded)
                loaded.copy(notice = "purchase_ok")
            }.onSuccess {
                _state.value = it
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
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
        // When includeNickname is true and the nickname is not blank, the default room nickname is
        // updated before the command runs. That update is not undone if the command or the reload
        // fails afterwards.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            runCatching {
                val account = currentAccount()
                val selectedNickname = nickname.trim()
                if (includeNickname && selectedNickname.isNotBlank()) {
                    xmppManager.updateDefaultMucNickname(selectedNickname)
                }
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
                loaded.copy(notice = "purchase_ok")
            }.onSuccess {
                _state.value = it
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(error),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

    // Room-name checks: one for ad rooms and one for room rentals. Each cancels its
    // previous check, updates the UI state, waits briefly, then asks the server
    // whether the room exists.
    fun checkAdRoomName(roomName: String) {
        // The name is only trimmed here. Unlike checkRoomRentalName, any "@" or "/" part is passed
        // to the server lookup as typed.
        val clean = roomName.trim()
        roomCheckJob?.cancel()

        // A blank name resets the check to Idle immediately, and the earlier check has already
        // been cancelled, so no late result can overwrite Idle.
        if (clean.isBlank()) {
            _state.value = _state.value.copy(adRoomCheck = RoomExistenceState.Idle)
            return
        }

        roomCheckJob = viewModelScope.launch {
            _state.value = _state.value.copy(adRoomCheck = RoomExistenceState.Checking)
            // Debounce: a call arriving within 350 ms cancels this job during the delay, so only
            // the last name typed is queried.
            delay(350)

            // Lookup failures count as "does not exist" and show Missing. Cancellation is rethrown
            // so a superseded check writes nothing.
            val exists = runCatching { xmppManager.roomExistsByName(clean) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(false)

            _state.value = _state.value.copy(
                adRoomCheck = if (exists) {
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
            _state.value = _state.value.copy(roomRentalCheck = RoomRentalAvailability.Idle)
            return
        }

        roomRentalCheckJob = viewModelScope.launch {
                _state.value = _state.value.copy(roomRentalCheck = RoomRentalAvailability.Checking)
                delay(350)

                val ref = runCatching { currentAccount() }.getOrNull()
                val mucHost = xmppManager.currentSettingsSnapshot().mucHost
                val fullJid = "$clean@$mucHost"
                // Ownership is judged only from the audit rooms already loaded in the state,
                // compared case-insensitively with the full JID.
                val ownByCache = _state.value.auditRooms.any { room ->
                    room.roomJid.equals(fullJid, ignoreCase = true)
                }

                val roomExists = runCatching { xmppManager.roomExistsByName(clean) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrDefault(false)
                // A room that does not exist, or whose lookup failed, is Available. An existing
                // room is OwnedByYou when it appears in the audit rooms and OwnedByOther in every
                // other case.
                val availability = when {
                    !roomExists -> RoomRentalAvailability.Available
                    ownByCache -> RoomRentalAvailability.OwnedByYou
                    ref == null -> RoomRentalAvailability.OwnedByOther
                    else -> RoomRentalAvailability.OwnedByOther
                }

                _state.value = _state.value.copy(roomRentalCheck = availability)
            }
    }

    /**
     * Cleans the list first: for example, [" a@r ", "a@r", ""] becomes a single command for "a@r".
     * Commands run one after another, so a failure stops the rest while earlier purchases remain
     * done on the server and the state shows a Purchase error.
     */
    fun buyRoomAuditBulk(product: StoreProduct, roomJids: List<String>) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            try {
                val ref = currentAccount()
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
                val loaded = loadStoreState()
                // One notification for the whole bulk purchase, based on the refreshed state.
                recordPurchaseNotification(product, loaded)
                _state.value = loaded.copy(notice = "purchase_ok")
            } catch (e: Throwable) {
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
        // Activation sets the notice "entry_activated" after reloading, and records no purchase
        // notification.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
            try {
                val ref = currentAccount()
                execute(
                    commandHost = ref.host,
                    node = "talk24-store/activate-entry",
                    answers = arrayOf("product_id" to productId),
                )
                val loaded = loadStoreState()
                _state.value = loaded.copy(notice = "entry_activated")
            } catch (e: Throwable) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = xmppManager.userSafeError(e),
                    errorContext = StoreErrorContext.Purchase,
                )
            }
        }
    }

    /**
     * Leaves errorContext as it was; only the three message fields are cleared.
     */
    fun clearMessage() {
        _state.value = _state.value.copy(error = null, notice = null, rechargeTransferNotice = null)
    }

    /**
     * A successful transfer sets rechargeTransferNotice instead of notice. The amount is sent as
     * trimmed text, so any parsing or range check happens on the server.
     */
    fun transferFromAgency(targetUsername: String, amount: String, note: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null, rechargeTransferNotice = null)
            runCatching {
                val account = currentAccount()
                execute(
                    commandHost = account.host,
                    node = STORE_RECHARGE_AGENT_NODE,
                    "target" to targetUsername.trim(),
                    "amount" to amount.trim(),
                    "note" to note.trim(),
                )
                loadStoreState().copy(rechargeTransferNotice = "recharge_transfer_ok")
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

    /**
     * The form returned by the crypto-create command is parsed into the invoice, which is attached
     * to the reloaded state as activeCryptoInvoice. Only the amount is trimmed.
     */
    fun createCryptoInvoice(symbol: String, network: String, amount: String, target: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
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
                val invoice = parseCreatedCryptoInvoice(form)
                loadStoreState().copy(activeCryptoInvoice = invoice, notice = "crypto_invoice_created")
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
    internal suspend fun execute(commandHost: String, node: String, vararg answers: Pair<String, String>): DataForm =
        withTimeout(STORE_COMMAND_TIMEOUT_MS) {
            // associate keeps the last pair for a repeated key. The whole command is bounded by
            // STORE_COMMAND_TIMEOUT_MS, and a timeout throws a cancellation-type exception that
            // the callers' runCatching or try blocks report as an ordinary error.
            xmppManager.executeAdHocCommand(commandHost, node, answers.associate { it.first to listOf(it.second) })
        }

    /**
     * vararg answers compile to an array on the JVM, so this overload needs its own JVM name to
     * avoid a signature clash. It only spreads the array into the vararg version.
     */
    @JvmName("executeWithArray")
    internal suspend fun execute(commandHost: String, node: String, answers: Array<Pair<String, String>>): DataForm =
        execute(commandHost, node, *answers)

    private companion object {
        const val STORE_RECHARGE_AGENT_NODE = "talk24-store/recharge-agent"
        const val STORE_CRYPTO_CREATE_NODE = "talk24-store/crypto-create"
    }

    // Builds the state from the store summary when the server returns one; otherwise
    // loads wallet, products and audit rooms separately.
    private suspend fun loadStoreState(): StoreUiState = coroutineScope {
        // Throws when no account can be resolved, which fails the load before any request is sent.
        val account = currentAccount()
        val host = account.host
        
        // All requests start in parallel within coroutineScope. The summary, agency and
        // public-agent requests are not wrapped, so a failure in any of them cancels the siblings
        // and fails the whole load. The other four become null on failure.
        val summaryDeferred = async { xmppManager.requestStoreSummary(host) }
        val rechargeAgencyDeferred = async { xmppManager.requestRechargeAgencyProfile(host) }
        val publicAgentsDeferred = async { xmppManager.requestPublicRechargeAgents(host) }
        val cryptoStatusDeferred = async { runCatching { xmppManager.requestCryptoRechargeStatus(host) }.getOrNull() }
        val levelStatusDeferred = async { runCatching { xmppManager.requestUserLevelStatus(host, account.user) }.getOrNull() }
        val levelRulesDeferred = async { runCatching { xmppManager.requestStoreLevelRules(host) }.getOrNull() }
        val subsDeferred = async { runCatching { xmppManager.requestStoreSubscriptions(host) }.getOrNull() }

        val summaryForm = summaryDeferred.await()
        val rechargeAgencyForm = rechargeAgencyDeferred.await()
        val publicAgentsForm = publicAgentsDeferred.await()
        val cryptoStatusForm = cryptoStatusDeferred.await()
        val levelStatusForm = levelStatusDeferred.await()
        val levelRulesForm = levelRulesDeferred.await()
        val subsForm = subsDeferred.await()

        // When a summary is present, products and the wallet come from it, and the separate
        // wallet, product and audit-room requests are never sent.
        if (summaryForm != null) {
            val summary = parseStoreSummary(summaryForm)
            val levelStatus = parseUserLevelStatus(levelStatusForm, account.user, account.host)
            val parsedSubscriptions = parseSubscriptions(subsForm)
            
            // Updates the prestige cache on every successful summary load, before the state is
            // returned.
            UserPrestigeCache.update(levelStatus.level, levelStatus.tier)
            // Records up to the first five recharge-history entries as notifications on every load
            // that has a summary, not just the first load.
            summary.rechargeHistory.take(5).forEach { xmppManager.recordWalletRechargeSystemNotification(it) }
            // Subscriptions from the separate request are used only when the summary lists none.
            // The agency, agent, crypto and level fields always come from the parallel requests.
            return@coroutineScope summary.copy(
                subscriptions = summary.subscriptions.ifEmpty { parsedSubscriptions },
                rechargeAgency = parseRechargeAgencyProfile(rechargeAgencyForm),
                rechargeAgencyLedger = parseRechargeAgencyLedger(rechargeAgencyForm),
                publicRechargeAgents = parseRechargeAgentContacts(publicAgentsForm),
                cryptoConfig = parseCryptoConfig(cryptoStatusForm),
                cryptoNetworks = parseCryptoNetworks(cryptoStatusForm),
                cryptoInvoices = parseCryptoInvoices(cryptoStatusForm),
                levelRules = parsePrestigeLevelRules(levelRulesForm),
                levelStatus = levelStatus,
                defaultMucNickname = xmppManager.currentSettingsSnapshot().defaultMucNickname,
            )
        }

        // Fallback path: the three extra requests run in parallel inside the same scope, so a
        // failure in any of them fails the load.
        val walletDeferred = async { WalletDeferred(this@StoreViewModel, host).execute() }
        val productsDeferred = async { fetchProducts(host) }
        val auditRoomsDeferred = async { fetchAuditRooms(host) }

        val walletForm = walletDeferred.await()
        val productsForm = productsDeferred.await()
        val auditRoomsForm = auditRoomsDeferred.await()

        // The level form may be null here; the parser receives the account's user and host
        // alongside it.
        val levelStatus = parseUserLevelStatus(levelStatusForm, account.user, account.host)
        UserPrestigeCache.update(levelStatus.level, levelStatus.tier)
        // Without a summary, disabled products are dropped.
        StoreUiState(
            walletBalance = parseWallet(walletForm),
            products = parseProducts(productsForm).filter { it.enabled },
            subscriptions = parseSubscriptions(subsForm),
            auditRooms = parseAuditRooms(auditRoomsForm),
            rechargeAgency = parseRechargeAgencyProfile(rechargeAgencyForm),
            rechargeAgencyLedger = parseRechargeAgencyLedger(rechargeAgencyForm),
            publicRechargeAgents = parseRechargeAgentContacts(publicAgentsForm),
            cryptoConfig = parseCryptoConfig(cryptoStatusForm),
            cryptoNetworks = parseCryptoNetworks(cryptoStatusForm),
            cryptoInvoices = parseCryptoInvoices(cryptoStatusForm),
            levelRules = parsePrestigeLevelRules(levelRulesForm),
            levelStatus = levelStatus,
            defaultMucNickname = xmppManager.currentSettingsSnapshot().defaultMucNickname,
        )
    }

    /**
     * The account's local part and domain, as split by currentAccount.
     */
    internal data class AccountRef(val user: String, val host: String)

    // Records the purchase as a system notification, using the latest expiry among the product's subscriptions.
    private suspend fun recordPurchaseNotification(product: StoreProduct, state: StoreUiState) {
        /**
         * If the product has several subscriptions, the one with the latest expiresAt is used;
         * with none, the notification gets 0L.
         */
        val subscription = state.subscriptions
            .filter { it.productId == product.id }
            .maxByOrNull { it.expiresAt }
        /**
         * A blank product title falls back to the product id.
         */
        xmppManager.recordStorePurchaseSystemNotification(
            productId = product.id,
            title = product.title.ifBlank { product.id },
            expiresAt = subscription?.expiresAt ?: 0L
        )
    }

    // Resolves the signed-in account, falling back to the last used username when no JID is authenticated.
    private suspend fun currentAccount(): AccountRef {
        // Reads the current value of both flows once. An authenticated JID takes priority over the
        // stored last username.
        val authenticatedJid = xmppManager.authenticatedUserJid.first()
        val lastUsername = xmppManager.settingsRepository.settingsFlow.first().lastUsername
        val bareJid = (authenticatedJid ?: lastUsername).substringBefore('/')
        val username = bareJid.substringBefore('@')
        val host = bareJid.substringAfter('@', "")
        if (username.isBlank() || host.isBlank()) {
            throw IllegalArgumentException("No authenticated account")
        }
        return AccountRef(username, host)
    }
}
