/*
 * Checks activity descriptors against route and wallet requirements and gathers the findings into
 * a gate report.
 */
package org.zentadex.talk24.ui.entertainment.core

fun buildEntertainmentActivationGateReport(
    modules: List<EntertainmentActivityModule> = EntertainmentActivityRegistry.roomModules,
    sampleRoomJid: String = "room@conference.example"
): EntertainmentActivationGateReport {
    // distinctBy keeps the first module for each backendId, so a later module with the same id is
    // never checked; each one kept is validated against sampleRoomJid.
    val readiness = modules
        .distinctBy { it.descriptor.backendId }
        .map { module ->
            EntertainmentActivationReadiness(
                descriptor = module.descriptor,
                issues = validateEntertainmentActivation(module.descriptor, sampleRoomJid)
            )
        }
    return EntertainmentActivationGateReport(readiness)
}

fun validateEntertainmentActivation(
    descriptor: EntertainmentActivityDescriptor,
    roomJid: String
): Set<EntertainmentActivationIssue> = buildSet {
    val route = EntertainmentRoutes.roomActivityRoute(descriptor.kind, roomJid)
    // A backendId of "poll" skips both route checks; the Manage check fails only when the kind's
    // open route is null or blank.
    if (
        descriptor.backendId != "poll" &&
        descriptor.surfaces.contains(EntertainmentActivitySurface.Manage) &&
        route.isNullOrBlank()
    ) {
        add(EntertainmentActivationIssue.MissingOpenRoute)
    }
    if (
        descriptor.surfaces.contains(EntertainmentActivitySurface.Scoreboard) &&
        descriptor.backendId != "poll" &&
        EntertainmentRoutes.roomActivityScoreboard(roomJid, descriptor.backendId).isBlank()
    ) {
        add(EntertainmentActivationIssue.MissingScoreboardRoute)
    }
    // Any wallet-balance capability adds an issue, so such a descriptor is never reported ready.
    if (descriptor.capabilities.usesWalletBalance) {
        add(EntertainmentActivationIssue.WalletAuditNotReady)
    }
}
