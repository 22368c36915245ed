/*
 * Describes a backend module; its surfaces stay raw strings, unlike the spec's enum set.
 */
package org.zentadex.talk24.ui.entertainment.core

data class EntertainmentBackendModule(
    val id: String,
    val title: String,
    val storeType: String,
    val surfaces: Set<String>,
    val liveKit: Boolean,
    val wallet: Boolean,
    val androidMinSdk: Int,
    val attributes: Map<String, String>,
)
