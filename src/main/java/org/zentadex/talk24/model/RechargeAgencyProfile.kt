/*
 * Holds an agent's code, balance and status; active ignores status letter case.
 */
package org.zentadex.talk24.model

data class RechargeAgencyProfile(
    val agentJid: String,
    val code: String,
    val balance: Int,
    val status: String,
) {
    val isActive: Boolean get() = status.equals("active", ignoreCase = true)
}
