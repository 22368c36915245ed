/*
 * Level and score snapshot for one JID.
 */
package org.zentadex.talk24.model

data class UserLevelStatus(
    val jid: String,
    val level: Int,
    val tier: String,
    val xp: Long,
    val rechargeXp: Long,
    val activityScore: Long,
    val updatedAt: Long,
) {
    /**
     * Cuts at first '@', then at '/': "bob@host/phone" yields "bob".
     */
    val username: String
        get() = jid.substringBefore("@").substringBefore("/")
}
