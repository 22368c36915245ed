package org.zentadex.talk24.ui.store

/**
 * Each execute() calls model.execute again for the recharge-agent node.
 */
internal class RechargeAgencyDeferred(
    private val model:       StoreViewModel,
    private val commandHost: String,
) {
    // Any failure of the command yields null
    suspend fun execute() = runCatching {
        model.execute(commandHost, "talk24-store/recharge-agent")
    }.getOrNull()
}
