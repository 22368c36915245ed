/*
 * Holds one immutable snapshot of the store screen: wallet balance, catalog, subscriptions,
 * recharge history and agency data, crypto recharge settings and invoices, prestige level data,
 * room checks, and message text. Every field has a default, so a starting state can be built with
 * no arguments and changed field by field through copy.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.CryptoRechargeConfig
import org.zentadex.talk24.model.CryptoRechargeInvoice
import org.zentadex.talk24.model.CryptoRechargeNetwork
import org.zentadex.talk24.model.PrestigeLevelRule
import org.zentadex.talk24.model.RechargeAgencyLedgerEntry
import org.zentadex.talk24.model.RechargeAgencyProfile
import org.zentadex.talk24.model.RechargeAgentContact
import org.zentadex.talk24.model.StoreAuditRoom
import org.zentadex.talk24.model.StoreProduct
import org.zentadex.talk24.model.StoreSubscription
import org.zentadex.talk24.model.UserLevelStatus
import org.zentadex.talk24.model.WalletRechargeEntry

/**
 * Nullable fields mark things that may be absent, so cachedActiveSubscriptions being null means no
 * cached count rather than zero. Non-null defaults such as levelStatus and cryptoConfig let
 * readers skip null checks. errorContext defaults to Store even when error is null.
 */
data class StoreUiState(
    val isLoading: Boolean = false,
    val walletBalance: Int = 0,
    val products: List<StoreProduct> = emptyList(),
    val subscriptions: List<StoreSubscription> = emptyList(),
    val auditRooms: List<StoreAuditRoom> = emptyList(),
    val rechargeHistory: List<WalletRechargeEntry> = emptyList(),
    val rechargeAgency: RechargeAgencyProfile? = null,
    val rechargeAgencyLedger: List<RechargeAgencyLedgerEntry> = emptyList(),
    val publicRechargeAgents: List<RechargeAgentContact> = emptyList(),
    val cryptoConfig: CryptoRechargeConfig = CryptoRechargeConfig(),
    val cryptoNetworks: List<CryptoRechargeNetwork> = emptyList(),
    val cryptoInvoices: List<CryptoRechargeInvoice> = emptyList(),
    val activeCryptoInvoice: CryptoRechargeInvoice? = null,
    val levelRules: List<PrestigeLevelRule> = emptyList(),
    val levelStatus: UserLevelStatus = UserLevelStatus("", 1, "bronze", 0L, 0L, 0L, 0L),
    val defaultMucNickname: String = "",
    val adRoomCheck: RoomExistenceState = RoomExistenceState.Idle,
    val roomRentalCheck: RoomRentalAvailability = RoomRentalAvailability.Idle,
    val error: String? = null,
    val errorContext: StoreErrorContext = StoreErrorContext.Store,
    val notice: String? = null,
    val rechargeTransferNotice: String? = null,
    val cachedActiveSubscriptions: Int? = null
)
