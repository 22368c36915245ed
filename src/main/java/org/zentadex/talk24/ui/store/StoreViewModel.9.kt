package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.util.UserPrestigeCache

class StoreViewModel(
    private val xmppManager: XmppManager = XmppManager,
) : ViewModel() {
    // Builds the state from the store summary when the server returns one; otherwise
    // loads wallet, products and audit rooms separately.
    private suspend fun loadStoreState(): StoreUiState = coroutineScope {
        val account = currentAccount()
        val host = account.host
        
        // Every request starts before the first await, so total wait is roughly the slowest call,
        // not the sum.
        val summaryDeferred = async { xmppManager.requestStoreSummary(host) }
        val rechargeAgencyDeferred = async { xmppManager.requestRechargeAgencyProfile(host) }
        val publicAgentsDeferred = async { xmppManager.requestPublicRechargeAgents(host) }
        // These four lookups are optional: runCatching turns a failure into null, so it never
        // cancels the scope. The three calls above are not wrapped, so a throw there cancels every
        // sibling and fails the whole load.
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

        if (summaryForm != null) {
            val summary = parseStoreSummary(summaryForm)
            val levelStatus = parseUserLevelStatus(levelStatusForm, account.user, account.host)
            val parsedSubscriptions = parseSubscriptions(subsForm)
            
            UserPrestigeCache.update(levelStatus.level, levelStatus.tier)
            // Only the first five recharge history entries are recorded as wallet notifications on
            // each load.
            summary.rechargeHistory.take(5).forEach { xmppManager.recordWalletRechargeSystemNotification(it) }
            // The summary's own subscriptions win. The separately requested list is used only when
            // the summary's list is empty.
            return@coroutineScope summary.copy(
                subscriptions = summary.subscriptions.ifEmpty { parsedSubscriptions },
                rechargeAgencyProfile = parseRechargeAgencyProfile(rechargeAgencyForm),
                rechargeAgencyLedger = parseRechargeAgencyLedger(rechargeAgencyForm),
                rechargeAgents = parseRechargeAgentContacts(publicAgentsForm),
                cryptoRechargeConfig = parseCryptoConfig(cryptoStatusForm),
                cryptoRechargeNetworks = parseCryptoNetworks(cryptoStatusForm),
                cryptoRechargeInvoices = parseCryptoInvoices(cryptoStatusForm),
                prestigeRules = parsePrestigeLevelRules(levelRulesForm),
                levelStatus = levelStatus,
                defaultGroupNickname = xmppManager.currentSettingsSnapshot().defaultMucNickname,
            )
        }

        // Reached only when the server returned no summary. These three requests start after the
        // first batch finishes, adding a second round trip.
        val walletDeferred = async { loadWallet(host) }
        val productsDeferred = async { loadProducts(host) }
        val auditRoomsDeferred = async { loadAuditRooms(host) }

        val walletForm = walletDeferred.await()
        val productsForm = productsDeferred.await()
        val auditRoomsForm = auditRoomsDeferred.await()

        val levelStatus = parseUserLevelStatus(levelStatusForm, account.user, account.host)
        // The prestige cache is refreshed on both paths, so it matches whichever state is
        // returned.
        UserPrestigeCache.update(levelStatus.level, levelStatus.tier)
        // Without a summary there are no recharge options, and disabled products are dropped.
        StoreUiState(
            wallet = parseWallet(walletForm),
            products = parseProducts(productsForm).filter { it.enabled },
            subscriptions = parseSubscriptions(subsForm),
            auditRooms = parseAuditRooms(auditRoomsForm),
            rechargeOptions = emptyList(),
            rechargeAgencyProfile = parseRechargeAgencyProfile(rechargeAgencyForm),
            rechargeAgencyLedger = parseRechargeAgencyLedger(rechargeAgencyForm),
            rechargeAgents = parseRechargeAgentContacts(publicAgentsForm),
            cryptoRechargeConfig = parseCryptoConfig(cryptoStatusForm),
            cryptoRechargeNetworks = parseCryptoNetworks(cryptoStatusForm),
            cryptoRechargeInvoices = parseCryptoInvoices(cryptoStatusForm),
            prestigeRules = parsePrestigeLevelRules(levelRulesForm),
            levelStatus = levelStatus,
            defaultGroupNickname = xmppManager.currentSettingsSnapshot().defaultMucNickname,
        )
    }
}
