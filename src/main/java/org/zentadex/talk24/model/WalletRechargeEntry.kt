package org.zentadex.talk24.model

/**
 * One row of the wallet's recharge history, in the order of the server's colon-separated fields;
 * the last field takes any remaining colons.
 */
data class WalletRechargeEntry(
    val createdAt: Long,
    val operationId: String,
    val amount: Int,
    val balanceAfter: Int,
    val actor: String,
    val reason: String,
)
