/*
 * Records one ledger operation with its amount, resulting balance, reason, actor and target.
 */
package org.zentadex.talk24.model

data class RechargeAgencyLedgerEntry(
    val createdAt: Long,
    val operationId: String,
    val amount: Int,
    val balanceAfter: Int,
    val reason: String,
    val actor: String,
    val target: String
)
