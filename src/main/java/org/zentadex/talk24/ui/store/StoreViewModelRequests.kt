/*
 * Defines store queries on StoreViewModel, each a suspend call to execute with the given command
 * host, a fixed store command name and an argument array, returning the resulting DataForm. Errors
 * from the products query reach the caller, while the other five queries catch any failure with
 * runCatching and return null instead.
 */
package org.zentadex.talk24.ui.store

import org.jivesoftware.smackx.xdata.packet.DataForm

// ---- store queries ---------------------------------------------------------

internal suspend fun StoreViewModel.fetchProducts(commandHost: String): DataForm =
    execute(commandHost, "talk24-store/products", emptyArray())

// The remaining queries are optional: any failure yields null.
internal suspend fun StoreViewModel.fetchAuditRooms(commandHost: String): DataForm? = runCatching {
    execute(commandHost, "talk24-store/audit-rooms", emptyArray())
}.getOrNull()

internal suspend fun StoreViewModel.fetchCryptoStatus(commandHost: String): DataForm? = runCatching {
    execute(commandHost, "talk24-store/crypto-status", emptyArray())
}.getOrNull()


internal suspend fun StoreViewModel.fetchPublicAgents(commandHost: String): DataForm? = runCatching {
    execute(commandHost, "talk24-store/recharge-agents-public", emptyArray())
}.getOrNull()

/**
 * Only this query sends an argument: the account's user, paired with the key "user".
 */
internal suspend fun StoreViewModel.fetchLevelStatus(commandHost: String, account: StoreViewModel.AccountRef): DataForm? = runCatching {
    execute(commandHost, "talk24-store/level-status", arrayOf("user" to account.user))
}.getOrNull()

internal suspend fun StoreViewModel.fetchLevelRules(commandHost: String): DataForm? = runCatching {
    execute(commandHost, "talk24-store/level-rules", emptyArray())
}.getOrNull()
