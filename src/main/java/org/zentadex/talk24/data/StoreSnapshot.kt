/*
 * Groups a jid's wallet balance, active subscription count and level status into one value.
 */
package org.zentadex.talk24.data

import org.zentadex.talk24.model.UserLevelStatus

data class StoreSnapshot(
    val jid: String,
    val walletBalance: Int,
    val activeSubscriptions: Int,
    val levelStatus: UserLevelStatus,
)
