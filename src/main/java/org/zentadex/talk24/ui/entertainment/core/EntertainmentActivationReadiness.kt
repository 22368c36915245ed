/*
 * Pairs a descriptor with its gate issues; it counts as ready only when the issue set is empty.
 */
package org.zentadex.talk24.ui.entertainment.core

data class EntertainmentActivationReadiness(
    val descriptor: EntertainmentActivityDescriptor,
    val issues: Set<EntertainmentActivationIssue>
) {
    val backendId: String get() = descriptor.backendId
    val readyForRoomActivation: Boolean get() = issues.isEmpty()
}
