/*
 * Holds crypto transfer and commission settings as immutable values, disabled by default.
 */
package org.zentadex.talk24.ui.admin

data class CryptoAdminConfig(
    val commissionBp: Int = 1000,
    val minTransfer: Int = 1,
    val maxTransfer: Int = 0,
    val coinsPerUnit: Int = 100,
    val enabled: Boolean = false
)
