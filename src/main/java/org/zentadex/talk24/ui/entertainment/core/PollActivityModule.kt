/*
 * Describes the room poll activity and turns a room context into a card spec. The fixed descriptor
 * supplies ids, resources, icon, accent, store data and surfaces. build copies those into the spec
 * and derives state, metric, route and two actions from the poll fields of
 * EntertainmentRoomContext. pollAvailable controls the route and the results button, and
 * canManageRoom must also hold for the edit action.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R

/**
 * As an object, one instance serves every room; build reads all room data from its argument, so
 * the module keeps no per-room state.
 */
internal object PollActivityModule : EntertainmentActivityModule {
    /**
     * Declared before descriptor because object properties initialize top to bottom; placed later,
     * descriptor would read an uninitialized kind.
     */
    override val kind: EntertainmentActivityKind = EntertainmentActivityKind.Poll

    /**
     * No capabilities are passed, so the descriptor's default is used and copied into every spec.
     */
    override val descriptor = EntertainmentActivityDescriptor(
        kind = kind,
        backendId = "poll",
        titleRes = R.string.entertainment_poll_title,
        descriptionRes = R.string.entertainment_poll_desc,
        adminBodyRes = R.string.admin_entertainment_poll_scope,
        icon = Icons.Default.HowToVote,
        accent = Color(0xFF2563EB),
        storeTab = "audit",
        storeProductType = "room_poll",
        surfaces = setOf(
            EntertainmentActivitySurface.Manage,
            EntertainmentActivitySurface.Scoreboard,
            EntertainmentActivitySurface.Announcement,
        ),
    )

    override fun build(context: EntertainmentRoomContext): EntertainmentActivitySpec {
        // metric shows the vote count only while a poll is active (12 votes gives "12");
        // otherwise it is empty. route is null when polls are unavailable.
        return EntertainmentActivitySpec(
            kind = kind,
            titleRes = descriptor.titleRes,
            descriptionRes = descriptor.descriptionRes,
            icon = descriptor.icon,
            accent = descriptor.accent,
            state = when {
                // Checked first, so an active poll is Live even when pollAvailable is false;
                // active true with pollAvailable false gives Live, a null route and a store
                // primary action.
                context.activePoll.active -> EntertainmentActivityState.Live
                // Both flags false falls through to Locked.
                context.pollAvailable -> EntertainmentActivityState.Available
                else -> EntertainmentActivityState.Locked
            },
            metric = context.activePoll.totalVotes.toString().takeIf { context.activePoll.active }.orEmpty(),
            route = "room-poll-results/${context.encodedRoomJid}".takeIf { context.pollAvailable },
            storeTab = descriptor.storeTab,
            surfaces = descriptor.surfaces,
            capabilities = descriptor.capabilities,
            primaryAction = if (context.pollAvailable) {
                // Same route as route, so the card and its button open the same results
                // screen.
                EntertainmentActivityAction(
                    kind = EntertainmentActionKind.Scoreboard,
                    labelRes = R.string.room_poll_view_results,
                    icon = Icons.Default.HowToVote,
                    route = "room-poll-results/${context.encodedRoomJid}",
                )
            } else {
                // The store fallback has no route of its own; the descriptor's storeTab travels
                // separately in the spec.
                EntertainmentActivityAction(
                    kind = EntertainmentActionKind.Store,
                    labelRes = R.string.entertainment_open_store,
                    icon = Icons.Default.ShoppingCart,
                )
            },
            secondaryAction = if (context.pollAvailable && context.canManageRoom) {
                // Leads to the poll list route for managers, separate from the results route used
                // by the card.
                EntertainmentActivityAction(
                    kind = EntertainmentActionKind.Manage,
                    labelRes = R.string.room_poll_manage,
                    icon = Icons.Default.Edit,
                    route = "room-polls/${context.encodedRoomJid}",
                )
            } else {
                // Non-managers, or rooms where polls are unavailable, get no secondary action.
                null
            },
        )
    }
}
