/*
 * Shared base for activities that can't be played yet. Subclass objects pass fixed constructor
 * values, and these are packed once into the descriptor. build ignores the room it is given and
 * returns the same locked card for every room. That card has an empty metric, no route, a store
 * action and no secondary action. backendId is also kept as a private property, but only the
 * descriptor reads it here.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import org.zentadex.talk24.R

internal open class UpcomingEntertainmentActivityModule(
    override val kind: EntertainmentActivityKind,
    private val backendId: String,
    titleRes: Int,
    descriptionRes: Int,
    adminBodyRes: Int,
    icon: ImageVector,
    accent: Color,
    storeTab: String,
    storeProductType: String,
    surfaces: Set<EntertainmentActivitySurface>,
    capabilities: EntertainmentActivityCapabilities,
) : EntertainmentActivityModule {
    /**
     * The descriptor is built once, when the object is created, so for a singleton subclass it
     * stays constant for the life of the process.
     */
    override val descriptor = EntertainmentActivityDescriptor(
        kind = kind,
        backendId = backendId,
        titleRes = titleRes,
        descriptionRes = descriptionRes,
        adminBodyRes = adminBodyRes,
        icon = icon,
        accent = accent,
        storeTab = storeTab,
        storeProductType = storeProductType,
        surfaces = surfaces,
        capabilities = capabilities,
    )

    /**
     * The context parameter is never read, so room state and purchases can't unlock these cards
     * here. secondaryAction is left out and takes the default that EntertainmentActivitySpec
     * declares.
     */
    override fun build(context: EntertainmentRoomContext): EntertainmentActivitySpec =
        EntertainmentActivitySpec(
            kind,
            descriptor.titleRes,
            descriptor.descriptionRes,
            descriptor.icon,
            descriptor.accent,
            state = EntertainmentActivityState.Locked,
            metric = "",
            route = null,
            descriptor.storeTab,
            descriptor.surfaces,
            descriptor.capabilities,
            primaryAction = EntertainmentActivityAction(
                EntertainmentActionKind.Store,
                R.string.entertainment_open_store,
                Icons.Default.ShoppingCart,
            ),
        )
}
