/*
 * Static description of one room activity: its kind, backend id, text resources, icon, accent
 * color, store placement, surfaces and capability flags.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The registry keeps storeProductType as purchasable only when storeTab is "games" and
 * capabilities.usesWalletBalance is false.
 */
data class EntertainmentActivityDescriptor(
    val kind: EntertainmentActivityKind,
    val backendId: String,
    val titleRes: Int,
    val descriptionRes: Int,
    val adminBodyRes: Int,
    val icon: ImageVector,
    val accent: Color,
    val storeTab: String,
    val storeProductType: String,
    val surfaces: Set<EntertainmentActivitySurface>,
    val capabilities: EntertainmentActivityCapabilities = EntertainmentActivityCapabilities(),
)
