/*
 * Holds the room directory's display records, its private pending-action and view-state types, and
 * the composable that lays out one directory page. RoomDirectoryContent stacks an optional status
 * banner, a caller-supplied segment selector and one list chosen by the selected segment index. It
 * reads no state itself. Lists and flags come in as arguments, and ChatViewModel method references
 * are passed on as the row callbacks, so user actions go straight back to the model. Segments 1, 4
 * and 6 use named constants. The others are literal indices in the when.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomAffiliate
import org.zentadex.talk24.model.RoomParticipant

/**
 * One row of the recent-visitors segment. currentDeviceBan defaults to null, so an entry can be
 * built without any ban data.
 */
internal data class RecentRoomVisitorUi(
    val participantId: String,
    val domain: String,
    val visitorId: String,
    val jid: String,
    val displayName: String,
    val count: Int,
    val lastSeen: Long,
    val joined: Boolean,
    val lastJoined: Long,
    val currentDeviceBan: RecentVisitorDeviceBanUi? = null,
)

/**
 * Device ban as listed in the bans segment. It pairs the banned jid with its creation and expiry
 * timestamps.
 */
internal data class RoomDeviceBanUi(
    val jid: String,
    val createdAt: Long,
    val expiresAt: Long,
)

/**
 * Same timestamp pair as RoomDeviceBanUi but without a jid, because it hangs off a
 * RecentRoomVisitorUi that already identifies the visitor.
 */
internal data class RecentVisitorDeviceBanUi(
    val createdAt: Long,
    val expiresAt: Long,
)

private data class PendingRoomName(
    val roomJid: String,
    val requestedRoomName: String,
)

/**
 * Has the same fields as PendingRoomName but is a separate type, so one cannot be passed where the
 * other is expected.
 */
private data class PendingRoomDestroy(
    val roomJid: String,
    val requestedRoomName: String,
)

private data class PendingCreateRoom(
    val requestedRoomName: String,
    val requestedRoomNumber: String,
)

private data class PendingAffiliate(
    val roomJid: String,
)

private data class PendingOutcast(
    val roomJid: String,
)

private data class PendingAdmin(
    val roomJid: String,
)

private data class PendingDeviceBan(
    val roomJid: String,
)

/**
 * Unlike the roomJid-keyed pending types, this one identifies a visitor by participant and visitor
 * id together with a room name.
 */
private data class PendingVisitor(
    val participantId: String,
    val visitorId: String,
    val roomName: String,
)

/**
 * Three mutually exclusive states. Only Hinweis carries data (a jid), and a when over this sealed
 * interface must cover all three.
 */
private sealed interface RoomDeviceBanView {
    data object Hidden : RoomDeviceBanView

    data class Hinweis(
        val jid: String,
    ) : RoomDeviceBanView

    data object List : RoomDeviceBanView
}

/**
 * Index of the recent-visitors segment. Segment 5 can show the same list when the user cannot
 * moderate.
 */
private const val RECENT_VISITORS_SEGMENT_INDEX = 6

private const val ADMINS_SEGMENT_INDEX = 1

private const val OUTCASTS_SEGMENT_INDEX = 4

/**
 * The only public composable here. Every other declaration in the file is private or internal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomDirectoryScreen(
    model: ChatViewModel
): Unit =
    TODO()

/**
 * Scaffold body of the room directory: optional status banner, the segment selector
 * and the list belonging to the selected segment.
 */
@Composable
private fun RoomDirectoryContent(
    innerPadding: PaddingValues,
    statusMessage: String,
    statusCode: String?,
    selectedTab: Int,
    canModerate: Boolean,
    showRecentVisitors: Boolean,
    model: ChatViewModel,
    owners: List<RoomAffiliate>,
    admins: List<RoomAffiliate>,
    members: List<RoomAffiliate>,
    participants: List<RoomParticipant>,
    visitors: List<RoomParticipant>,
    outcasts: List<RoomAffiliate>,
    canManageRoom: Boolean,
    deviceBans: List<RoomDeviceBanUi>,
    recentVisitors: List<RecentRoomVisitorUi>,
    onStartPrivateChat: (RecentRoomVisitorUi) -> Unit,
    onToggleSolitudeModus: () -> Unit,
    onShowDeviceBanHinweis: (RecentRoomVisitorUi) -> Unit,
    segmentSelector: @Composable () -> Unit,
) {
    // Fills the screen inside innerPadding, so the banner, selector and list start below the
    // scaffold's bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        // isNotBlank hides the banner for an empty message and also for one made only of
        // whitespace. The same "ok_" test is evaluated separately for fill and border, so both
        // always agree.
        if (statusMessage.isNotBlank()) {
            // Status codes starting with "ok_" are shown in the primary color, all others as errors
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(12.dp),
                color = (
                    if (statusCode != null && statusCode.startsWith("ok_")) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
                    ).copy(alpha = 0.1f),
                border = BorderStroke(
                    0.5.dp,
                    (
                        if (statusCode != null && statusCode.startsWith("ok_")) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error
                        ).copy(alpha = 0.2f)
                ),
            ) {
                Text(
                    text = statusMessage,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }

        // The selector content is a slot supplied by the caller. This Surface only gives it
        // padding, a rounded translucent background and a faint white border.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f),
            border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.15f)),
            content = segmentSelector,
        )

        // weight(1f) hands the list all the height left after the banner and selector, so a long
        // list scrolls inside that space instead of pushing the selector off screen.
        Box(modifier = Modifier.weight(1f)) {
            // Any index outside 0..6, for example 7 or -1, hits else and leaves the box empty.
            when (selectedTab) {
                // Owners and admins use AffiliateList's defaults: canManage is false and no
                // onManage callback is passed.
                0 -> AffiliateList(owners, stringResource(R.string.no_owners))
                ADMINS_SEGMENT_INDEX -> AffiliateList(admins, stringResource(R.string.no_admins))
                // Gets both the member affiliations and the live participants, plus separate flags
                // for affiliation management and visitor moderation.
                2 -> MembersList(
                    members,
                    participants,
                    stringResource(R.string.no_members),
                    canManageRoom,
                    canModerate,
                    model::manageAffiliate,
                    model::moderateVisitorAccess,
                    model::removeAffiliate,
                )
                // canModerate is passed into the parameter named canStartPrivateChat.
                3 -> ParticipantList(
                    visitors,
                    stringResource(R.string.no_visitors),
                    canManageRoom,
                    canModerate,
                    model::challengeVisitor,
                    model::allowVisitor,
                    model::kickVisitor,
                )
                OUTCASTS_SEGMENT_INDEX -> AffiliateList(
                    outcasts,
                    stringResource(R.string.no_outcasts),
                    canManageRoom,
                    model::manageOutcast,
                )
                5 -> {
                    // Moderation takes precedence. With canModerate true this segment shows device
                    // bans even when showRecentVisitors is also true. With both flags false it
                    // draws nothing.
                    if (canModerate) {
                        RoomDeviceBansList(
                            deviceBans,
                            stringResource(R.string.room_device_bans_empty),
                            model::refreshRoomDeviceBans,
                            model::liftRoomDeviceBan,
                        )
                    } else if (showRecentVisitors) {
                        // canModerate is always false inside this branch, so this list is told
                        // private chat cannot be started. Segment 6 passes the real flag instead.
                        RecentVisitorsList(
                            recentVisitors,
                            stringResource(R.string.room_last_visitors_empty),
                            canModerate,
                            model::refreshRecentRoomVisitors,
                            onStartPrivateChat,
                            onToggleSolitudeModus,
                            onShowDeviceBanHinweis,
                        )
                    }
                }
                RECENT_VISITORS_SEGMENT_INDEX -> RecentVisitorsList(
                    recentVisitors,
                    stringResource(R.string.room_last_visitors_empty),
                    canModerate,
                    model::refreshRecentRoomVisitors,
                    onStartPrivateChat,
                    onToggleSolitudeModus,
                    onShowDeviceBanHinweis,
                )
                else -> {}
            }
        }
    }
}

/**
 * canManage and onManage default to false and null, so read-only callers can pass just the list
 * and its empty text.
 */
@Composable
private fun AffiliateList(
    affiliates: List<RoomAffiliate>,
    emptyText: String,
    canManage: Boolean = false,
    onManage: ((RoomAffiliate) -> Unit)? = null,
): Unit =
    TODO()

/**
 * onToggleSolitudeModus takes no visitor, unlike the other two callbacks, which receive the row
 * they act on.
 */
@Composable
private fun RecentVisitorsList(
    visitors: List<RecentRoomVisitorUi>,
    emptyText: String,
    canStartPrivateChat: Boolean,
    onRefresh: () -> Unit,
    onStartPrivateChat: (RecentRoomVisitorUi) -> Unit,
    onToggleSolitudeModus: () -> Unit,
    onShowDeviceBanHinweis: (RecentRoomVisitorUi) -> Unit,
): Unit =
    TODO()

@Composable
private fun MembersList(
    members: List<RoomAffiliate>,
    participants: List<RoomParticipant>,
    emptyText: String,
    canManage: Boolean,
    canModerateVisitors: Boolean,
    onManage: (RoomAffiliate) -> Unit,
    onModerateVisitorAccess: (RoomAffiliate) -> Unit,
    onRemove: (RoomAffiliate) -> Unit,
): Unit =
    TODO()

@Composable
private fun ParticipantList(
    visitors: List<RoomParticipant>,
    emptyText: String,
    canManage: Boolean,
    canStartPrivateChat: Boolean,
    onChallengeVisitor: (RoomParticipant) -> Unit,
    onAllowVisitor: (RoomParticipant) -> Unit,
    onKickVisitor: (RoomParticipant) -> Unit,
): Unit =
    TODO()

/**
 * onRefresh takes no argument and onLift receives the chosen ban. Segment 5 wires them to
 * refreshRoomDeviceBans and liftRoomDeviceBan.
 */
@Composable
private fun RoomDeviceBansList(
    bans: List<RoomDeviceBanUi>,
    emptyText: String,
    onRefresh: () -> Unit,
    onLift: (RoomDeviceBanUi) -> Unit,
): Unit =
    TODO()
