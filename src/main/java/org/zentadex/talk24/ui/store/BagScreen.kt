/*
 * Builds the bag screen from the store view model's state. It collects that state while the
 * lifecycle is active, derives the currently active subscriptions and their earliest expiry, and
 * lays out a scrolling column of cards. Navigation goes through the three callbacks, while
 * activating an entry subscription calls back into the view model. The column shows the balance
 * and crypto cards, two stat tiles, the subscriptions or an empty card, any recharge history, and
 * a closing note.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BagScreen(
    viewModel: StoreViewModel,
    onBack: () -> Unit,
    onOpenStore: () -> Unit,
    onOpenCryptoRecharge: () -> Unit,
) {
    // Each new state emission recomposes the screen, which re-evaluates the active filter and
    // expiry below against the clock at that moment; nothing here triggers a recomposition just
    // because time passes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // expiresAt is stored in seconds
    val activeSubscriptions = state.subscriptions.filter { it.expiresAt * 1000L > System.currentTimeMillis() }
    // The minimum is still in seconds and is only formatted later; for active expiries of 2000 and
    // 1500 it yields 1500, and with no active subscriptions it is null.
    val nextExpiry = activeSubscriptions.minByOrNull { it.expiresAt }?.expiresAt

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.bag_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = onOpenStore) {
                        Icon(Icons.Default.ShoppingBag, contentDescription = stringResource(R.string.open_store))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                BagHeroCard(
                    balance = state.walletBalance,
                    loading = state.isLoading,
                    onOpenStore = onOpenStore,
                    onOpenCryptoRecharge = onOpenCryptoRecharge,
                )
            }
            item {
                // The view model's explicit active invoice wins; otherwise the first invoice whose
                // status equals "pending" in any letter case is used. If neither exists, the card
                // gets null.
                val activeCryptoInvoice = state.activeCryptoInvoice
                    ?: state.cryptoInvoices.firstOrNull { it.status.equals("pending", ignoreCase = true) }
                CryptoWalletEntryCard(
                    activeInvoice = activeCryptoInvoice,
                    invoiceCount = state.cryptoInvoices.size,
                    onOpenCryptoRecharge = onOpenCryptoRecharge,
                )
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both tiles take weight 1f, so they split the row's width equally.
                    BagStatCard(
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Stars,
                        label = stringResource(R.string.store_active_subscriptions_title),
                        value = activeSubscriptions.size.toString(),
                        accent = Color(0xFF7C3AED),
                    )
                    // Shows "---" when no subscription is active, even if expired ones remain in
                    // the list.
                    BagStatCard(
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.CheckCircle,
                        label = stringResource(R.string.bag_next_expiry),
                        value = nextExpiry?.let { bagCompactDate(it) } ?: "---",
                        accent = Color(0xFF0891B2),
                    )
                }
            }
            item {
                RazorpayPlaceholderBlocksDirectBackendBillingRule()
            }
            // The empty card appears only when both lists are empty. If subscriptions are empty
            // but history is not, neither the empty card nor any subscription rows are shown.
            if (state.subscriptions.isEmpty() && state.rechargeHistory.isEmpty()) {
                item {
                    EmptyBagCard(onOpenStore = onOpenStore)
                }
            } else {
                // All subscriptions are listed here, expired ones included. Lazy list keys must be
                // unique, so two entries that match in product id, type, payload and expiry would
                // collide.
                items(state.subscriptions, key = { it.productId + ":" + it.type + ":" + it.payload + ":" + it.expiresAt }) { subscription ->
                    BagSubscriptionCard(
                        subscription = subscription,
                        onActivateEntry = { viewModel.activateEntrySubscription(subscription.productId) },
                    )
                }
            }

            // The header and rows are emitted only together, and each row is keyed by operationId,
            // which must be unique across the history.
            if (state.rechargeHistory.isNotEmpty()) {
                item { RechargeHistoryHeader() }
                items(state.rechargeHistory, key = { it.operationId }) { entry ->
                    BagRechargeCard(entry = entry)
                }
            }

            item {
                // The note card is emitted unconditionally, so it is always the last item.
                BagNoteCard()
            }
        }
    }
}
