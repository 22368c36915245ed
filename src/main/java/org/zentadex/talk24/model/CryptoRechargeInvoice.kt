/*
 * Immutable recharge invoice record; only paymentAmount and failureReason have defaults, both
 * empty strings, so every other field must be passed.
 */
package org.zentadex.talk24.model

data class CryptoRechargeInvoice(
    val createdAt: Long,
    val invoiceId: String,
    val userJid: String,
    val symbol: String,
    val network: String,
    val address: String,
    val amount: Int,
    val paymentAmount: String = "",
    val expectedCoins: Int,
    val target: String,
    val status: String,
    val txHash: String,
    val failureReason: String = ""
)
