package org.zentadex.talk24.model

/** Snapshot of discovered server capabilities. */
data class AdminCapabilities(
    val adminCommandsSupported: Boolean = false,
    val adHocCommandsSupported: Boolean = false,
    val mamSupported: Boolean = false,
    val mucSupported: Boolean = false,
    val httpUploadSupported: Boolean = false,
    val httpUploadMaxFileSizeBytes: Long? = null,
    val pushSupported: Boolean = false,
    val blockingSupported: Boolean = false,
    val carbonsSupported: Boolean = false,
    val pubSubSupported: Boolean = false,
    val discoveredFeatureCount: Int = 0,
)
