/*
 * Holds a recharge agent's code, note and update time, offline by default.
 */
package org.zentadex.talk24.model

data class RechargeAgentContact(
    val agentJid: String,
    val code: String,
    val note: String,
    val updatedAt: Long,
    val isOnline: Boolean = false,
)
