/*
 * Cross-checks the registered room activity modules against the parsed backend modules and
 * summarises their readiness. Each distinct backend id gets an entry holding its matched backend
 * module and drift set. Backend ids claimed by more than one activity module are collected as
 * duplicates. Backend modules that no activity refers to are listed as orphans. The report is
 * fully ready only when no activity is blocked and both of these lists are empty.
 */
package org.zentadex.talk24.ui.entertainment.core

data class EntertainmentReadinessReport(
    val activities: List<EntertainmentActivityReadiness>,
    val orphanBackendModules: List<EntertainmentBackendModule>,
    val duplicateBackendIds: Set<String>,
) {
    val readyActivities: List<EntertainmentActivityReadiness>
        get() = activities.filter(EntertainmentActivityReadiness::readyForImplementation)

    val blockedActivities: List<EntertainmentActivityReadiness>
        get() = activities.filterNot(EntertainmentActivityReadiness::readyForImplementation)

    val allReady: Boolean
        get() = blockedActivities.isEmpty() && orphanBackendModules.isEmpty() && duplicateBackendIds.isEmpty()
}

fun buildEntertainmentReadinessReport(
    modules: List<EntertainmentActivityModule> = EntertainmentActivityRegistry.roomModules,
    backendModules: List<EntertainmentBackendModule>,
): EntertainmentReadinessReport {
    val moduleBackendIds = modules.map { it.descriptor.backendId }
    // For ids a, b, a the counts are a=2 and b=1, so only a is reported.
    val duplicateBackendIds = moduleBackendIds
        .groupingBy { it }
        .eachCount()
        .filterValues { it > 1 }
        .keys

    val backendById = entertainmentBackendModuleById(backendModules)
    val knownBackendIds = moduleBackendIds.toSet()
    // distinctBy keeps the first module for a repeated backend id, so later modules with that id
    // get no readiness entry of their own.
    val activities = modules
        .distinctBy { it.descriptor.backendId }
        .map { module ->
            val backendModule = backendById[module.descriptor.backendId]
            EntertainmentActivityReadiness(
                descriptor = module.descriptor,
                backendModule = backendModule,
                drift = validateEntertainmentBackendModule(module.descriptor, backendModule),
            )
        }

    // Checked against the raw backend list, so an orphan id that appears on several lines is
    // listed once per line.
    val orphanBackendModules = backendModules.filter { it.id !in knownBackendIds }

    return EntertainmentReadinessReport(
        activities = activities,
        orphanBackendModules = orphanBackendModules,
        duplicateBackendIds = duplicateBackendIds,
    )
}
