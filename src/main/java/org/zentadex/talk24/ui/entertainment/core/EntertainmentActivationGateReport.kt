/*
 * Splits readiness entries into ready and blocked lists by whether they have issues; each property
 * is recomputed on every read.
 */
package org.zentadex.talk24.ui.entertainment.core

data class EntertainmentActivationGateReport(
    val activities: List<EntertainmentActivationReadiness>
) {
    val readyActivities: List<EntertainmentActivationReadiness>
        get() = activities.filter { it.readyForRoomActivation }

    val blockedActivities: List<EntertainmentActivationReadiness>
        get() = activities.filterNot { it.readyForRoomActivation }

    val allRoomActivationsReady: Boolean
        get() = blockedActivities.isEmpty()
}
