/*
 * Flags for what an activity needs or offers; every flag defaults to off and the minimum Android
 * SDK defaults to 24.
 */
package org.zentadex.talk24.ui.entertainment.core

data class EntertainmentActivityCapabilities(
    val usesLiveKitDataChannel: Boolean = false,
    val usesSpatialAudio: Boolean = false,
    val usesWalletBalance: Boolean = false,
    val supportsMultipleInstances: Boolean = false,
    val androidMinSdk: Int = 24,
    val hasSettings: Boolean = false,
    val upcoming: Boolean = false,
)
