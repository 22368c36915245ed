/*
 * Builds the sorted list of entertainment activity cards shown for one room. roomActivities
 * URL-encodes the room JID and puts it, with the room's poll, game, audio stage and permission
 * data, into one context. The first registered module of each kind builds its spec from that
 * context. Each spec is then tagged with the backend status and module that share its descriptor's
 * backendId, and withBackendAvailability may unlock it. Finally the list is sorted by state and
 * kind. The object keeps no state between calls.
 */
package org.zentadex.talk24.ui.entertainment

import java.net.URLEncoder
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActionKind
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityAction
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityRegistry
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivitySpec
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityState
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendActivityStatus
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendModule
import org.zentadex.talk24.ui.entertainment.core.EntertainmentRoomContext
import org.zentadex.talk24.ui.entertainment.core.EntertainmentRoutes
import org.zentadex.talk24.ui.entertainment.core.entertainmentBackendModuleById
import org.zentadex.talk24.ui.entertainment.core.entertainmentBackendStatusById

object EntertainmentHubEngine {

    fun roomActivities(
        roomJid: String,
        pollAvailable: Boolean,
        activePoll: RoomPollUi,
        gameAvailable: Boolean,
        activeGames: List<RoomGameUi>,
        audioStage: RoomAudioStageUi,
        canManageRoom: Boolean,
        backendStatuses: List<EntertainmentBackendActivityStatus> = emptyList(),
        backendModules: List<EntertainmentBackendModule> = emptyList(),
    ): List<EntertainmentActivitySpec> {
        // The context holds both the raw and the encoded JID; URLEncoder does form encoding, so "a
        // b@c" becomes "a+b%40c".
        val encodedRoomJid = URLEncoder.encode(roomJid, "UTF-8")
        val context = EntertainmentRoomContext(
            roomJid,
            encodedRoomJid,
            pollAvailable,
            activePoll,
            gameAvailable,
            activeGames,
            audioStage,
            canManageRoom,
        )
        // Lookups on these maps use the module descriptor's backendId; a missing entry yields
        // null, which leaves backendStatus and backendModule null on the spec.
        val backendStatusById = entertainmentBackendStatusById(backendStatuses)
        val backendModuleById = entertainmentBackendModuleById(backendModules)

        // distinctBy keeps only the first module of each kind in registry order and drops any
        // later duplicates.
        return EntertainmentActivityRegistry.roomModules
            .distinctBy { it.kind }
            .map { module ->
                val status = backendStatusById[module.descriptor.backendId]
                val backendModule = backendModuleById[module.descriptor.backendId]
                // The copy overwrites whatever backendStatus and backendModule build() set, and
                // withBackendAvailability then checks the state that build() chose.
                module
                    .build(context)
                    .copy(
                        backendStatus = status,
                        backendModule = backendModule,
                    )
                    .withBackendAvailability(context.roomJid, status)
            }
            // Live first, then available, then locked; ties keep the kind order.
            .sortedWith(compareBy<EntertainmentActivitySpec> {
                // sortedWith is stable and the when covers all three states; a Locked spec of kind
                // ordinal 0 still sorts after an Available spec of ordinal 5.
                when (it.state) {
                    EntertainmentActivityState.Live -> 0
                    EntertainmentActivityState.Available -> 1
                    EntertainmentActivityState.Locked -> 2
                }
            }.thenBy { it.kind.ordinal })
    }

    // Unlocks a locked activity when the backend reports it enabled and a room route exists.
    private fun EntertainmentActivitySpec.withBackendAvailability(
        roomJid: String,
        backendStatus: EntertainmentBackendActivityStatus?,
    ): EntertainmentActivitySpec {
        // A backend status can only unlock an activity; Live or Available specs, specs without a
        // status, and disabled ones come back unchanged.
        if (state != EntertainmentActivityState.Locked || backendStatus == null || !backendStatus.enabled) {
            return this
        }
        // With no room route for this kind, the activity stays Locked even when the backend
        // enables it.
        val route = EntertainmentRoutes.roomActivityRoute(kind, roomJid) ?: return this
        // The state becomes Live when the backend reports live and Available otherwise; metric
        // takes the "title" attribute or an empty string; the primary action becomes Open, keeps
        // its icon and uses the new route.
        return copy(
            state = if (backendStatus.live) EntertainmentActivityState.Live else EntertainmentActivityState.Available,
            metric = backendStatus.attributes["title"] ?: "",
            route = route,
            primaryAction = EntertainmentActivityAction(
                kind = EntertainmentActionKind.Open,
                labelRes = R.string.entertainment_open_activity,
                icon = primaryAction.icon,
                route = route,
            ),
            secondaryAction = if (hasScoreboard) {
                // The scoreboard action is flagged debugOnly and routes by the backend status id,
                // not by the kind.
                EntertainmentActivityAction(
                    kind = EntertainmentActionKind.Scoreboard,
                    labelRes = R.string.entertainment_open_scoreboard,
                    icon = primaryAction.icon,
                    route = EntertainmentRoutes.roomActivityScoreboard(roomJid, backendStatus.id),
                    debugOnly = true,
                )
            } else {
                // Without a scoreboard, the spec keeps the secondary action that build() produced.
                secondaryAction
            },
        )
    }
}
