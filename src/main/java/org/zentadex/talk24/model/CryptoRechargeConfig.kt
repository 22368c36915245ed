/*
 * Immutable recharge settings whose defaults are disabled, minTransfer 1, maxTransfer 0,
 * coinsPerUnit 100.
 */
package org.zentadex.talk24.model

data class CryptoRechargeConfig(
    val enabled: Boolean = false,
    val agentCommissionBp: Int = 0,
    val minTransfer: Int = 1,
    val maxTransfer: Int = 0,
    val coinsPerUnit: Int = 100
)
