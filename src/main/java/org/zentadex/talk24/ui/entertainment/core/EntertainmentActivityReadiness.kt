/*
 * Pairs an activity descriptor with its backend module, which may be null, and the drift found
 * between them, and exposes shortcuts to descriptor fields.
 */
package org.zentadex.talk24.ui.entertainment.core

data class EntertainmentActivityReadiness(
    val descriptor: EntertainmentActivityDescriptor,
    val backendModule: EntertainmentBackendModule?,
    val drift: Set<EntertainmentBackendModuleDrift>,
) {
    val backendId: String get() = descriptor.backendId
    val requiresWallet: Boolean get() = descriptor.capabilities.usesWalletBalance
    val requiresLiveKit: Boolean get() = descriptor.capabilities.usesLiveKitDataChannel
    /**
     * Depends only on drift being empty, so a null backendModule with no drift still counts as
     * ready.
     */
    val readyForImplementation: Boolean get() = drift.isEmpty()
}
