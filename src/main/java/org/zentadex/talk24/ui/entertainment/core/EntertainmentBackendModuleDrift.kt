/*
 * Names each way a backend module record can be missing for, or disagree with, an activity
 * descriptor.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class EntertainmentBackendModuleDrift {
    MissingBackendModule,
    StoreProductTypeMismatch,
    AndroidMinSdkMismatch,
    SurfaceMismatch,
    LiveKitMismatch,
    WalletMismatch,
}
