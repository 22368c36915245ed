package org.zentadex.talk24.ui.store

/**
 * Only the command node differs from the other store wrappers.
 */
internal class SubsDeferred(
    private val model:       StoreViewModel,
    private val commandHost: String,
) {
    // Any failure of the command yields null
    suspend fun execute() = runCatching {
        model.execute(commandHost, "talk24-store/subscriptions")
    }.getOrNull()
}
