package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.first
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.StoreProduct

class StoreViewModel(
    private val xmppManager: XmppManager,
    private val billingManager: StoreBillingManager = StoreBillingManager(
        xmppManager.getApplicationContext(),
        xmppManager::getServerVersion
    )
) : ViewModel() {

    private data class AccountRef(val user: String, val host: String)

    // Records the purchase as a system notification, using the latest expiry among the product's subscriptions.
    private suspend fun recordPurchaseNotification(product: StoreProduct, state: StoreUiState) {
        val subscription = state.subscriptions
            .filter { it.productId == product.id }
            .maxByOrNull { it.expiresAt }
        xmppManager.recordStorePurchaseSystemNotification(
            productId = product.id,
            title = product.title.ifBlank { product.id },
            expiresAt = subscription?.expiresAt ?: 0L
        )
    }

    // Resolves the signed-in account, falling back to the last used username when no JID is authenticated.
    private suspend fun currentAccount(): AccountRef {
        val authenticatedJid = xmppManager.authenticatedUserJid.first()
        val lastUsername = xmppManager.settingsRepository.settingsFlow.first().lastUsername
        // The resource part is cut off before splitting, so "user@host/phone" gives host "host",
        // not "host/phone".
        val bareJid = (authenticatedJid ?: lastUsername).substringBefore('/')
        val username = bareJid.substringBefore('@')
        // A name without '@' gets an empty host and is rejected below, so a bare last username
        // never passes alone.
        val host = bareJid.substringAfter('@', "")
        if (username.isBlank() || host.isBlank()) {
            throw IllegalArgumentException("No authenticated account")
        }
        return AccountRef(username, host)
    }
}
