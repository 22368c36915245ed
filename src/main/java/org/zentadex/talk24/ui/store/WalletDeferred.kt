/*
 * Runs the wallet store command against the given host, letting any failure reach the caller.
 */
package org.zentadex.talk24.ui.store

internal class WalletDeferred(
    private val model:       StoreViewModel,
    private val commandHost: String,
) {
    suspend fun execute() = model.execute(commandHost, "talk24-store/wallet")
}
