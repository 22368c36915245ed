/*
 * Compares a parsed backend module with an activity descriptor and returns every disagreement as a
 * set of drift values. A null module returns only MissingBackendModule. Otherwise the five field
 * checks run independently, so several drifts can appear together, and an empty set means the two
 * agree.
 */
package org.zentadex.talk24.ui.entertainment.core

fun validateEntertainmentBackendModule(
    descriptor: EntertainmentActivityDescriptor,
    backendModule: EntertainmentBackendModule?,
): Set<EntertainmentBackendModuleDrift> {
    if (backendModule == null) {
        return setOf(EntertainmentBackendModuleDrift.MissingBackendModule)
    }

    // Descriptor surfaces become the lowercase names produced by the backendName property below,
    // so they can be compared with the parsed strings.
    val expectedSurfaces = descriptor.surfaces.map { it.backendName }.toSet()
    return buildSet {
        if (backendModule.storeType != descriptor.storeProductType) {
            add(EntertainmentBackendModuleDrift.StoreProductTypeMismatch)
        }
        if (backendModule.androidMinSdk != descriptor.capabilities.androidMinSdk) {
            add(EntertainmentBackendModuleDrift.AndroidMinSdkMismatch)
        }
        // Set equality ignores order: Manage and Floating give {manage, floating}, which matches a
        // backend value of floating,manage.
        if (backendModule.surfaces != expectedSurfaces) {
            add(EntertainmentBackendModuleDrift.SurfaceMismatch)
        }
        if (backendModule.liveKit != descriptor.capabilities.usesLiveKitDataChannel) {
            add(EntertainmentBackendModuleDrift.LiveKitMismatch)
        }
        if (backendModule.wallet != descriptor.capabilities.usesWalletBalance) {
            add(EntertainmentBackendModuleDrift.WalletMismatch)
        }
    }
}

val EntertainmentActivitySurface.backendName: String
    get() = when (this) {
        EntertainmentActivitySurface.Manage -> "manage"
        EntertainmentActivitySurface.Floating -> "floating"
        EntertainmentActivitySurface.Scoreboard -> "scoreboard"
        EntertainmentActivitySurface.Announcement -> "announcement"
    }
