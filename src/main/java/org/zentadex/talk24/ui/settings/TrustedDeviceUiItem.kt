package org.zentadex.talk24.ui.settings

data class TrustedDeviceUiItem(
    val identity: String,
    val deviceId: String,
    val deviceNumber: Long,
    val trustedAt: Long,
    val trustedByPassword: Boolean,
    val fingerprint: String,
    val isThisDevice: Boolean,
)
