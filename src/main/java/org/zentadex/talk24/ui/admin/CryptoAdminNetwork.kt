/*
 * Describes one symbol and network pair with its address, minimum amount and confirmation count.
 */
package org.zentadex.talk24.ui.admin

data class CryptoAdminNetwork(
    val symbol: String,
    val network: String,
    val address: String,
    val enabled: Boolean,
    val minAmount: Int,
    val confirmations: Int
)
