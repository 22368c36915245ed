/*
 * Immutable entry pairing a symbol and network with integer minAmount and confirmations, none
 * defaulted.
 */
package org.zentadex.talk24.model

data class CryptoRechargeNetwork(
    val symbol: String,
    val network: String,
    val minAmount: Int,
    val confirmations: Int
)
