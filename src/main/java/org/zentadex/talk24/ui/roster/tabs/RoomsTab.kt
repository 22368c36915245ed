/*
 * Renders the rooms screen as four sections picked by an integer index: joined, saved, discover
 * and audio stage. It also shows an optional error banner and a dismissible recommendation slider
 * above the content. The caller supplies the room lists and owns the selected index, and tab
 * clicks are only reported back through onSectionChange. Launched effects ask RosterViewModel to
 * refresh recommendations, avatars and audio-stage summaries, and the screen reads the results
 * back from roomAvatarUrls and roomAudioStageSummaries. The audio section's list is built here by
 * merging those summaries with the three room lists, and each row is drawn by a per-section item
 * composable.
 */
package org.zentadex.talk24.ui.roster.tabs

import android.util.Log
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.zentadex.talk24.R
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.RecommendedCard
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.components.EmptyRoomsState
import org.zentadex.talk24.ui.roster.components.ErrorMessage
import org.zentadex.talk24.ui.roster.components.RecommendedCardsSlider
import org.zentadex.talk24.util.toUsername

/**
 * Stateless with respect to the section: selectedRoomsSection is expected in 0..3, matching the
 * four tabs and the four branches of the content switch. In this code onChatClick is only called
 * with (jid, true, null), after a recommended room has been joined.
 */
@Composable
internal fun RoomsTab(
    viewModel: RosterViewModel,
    selectedRoomsSection: Int,
    onSectionChange: (Int) -> Unit,
    recommendedCards: List<RecommendedCard>,
    joinedRooms: List<String>,
    savedRooms: List<SavedRoom>,
    discoveredRooms: List<DiscoveredRoom>,
    errorMessage: String?,
    onChatClick: (String, Boolean, Long?) -> Unit,
    onRoomProfile: (String, String) -> Unit,
    onViewOccupants: (DiscoveredRoom) -> Unit
) {
    // Every index other than 0, 1 and 2 maps to "audio", so 3 and any out-of-range value give the
    // same key. This key filters recommendation cards and drives the recommendation refresh
    // effect.
    val sectionKey = when (selectedRoomsSection) {
        0 -> "joined"
        1 -> "saved"
        2 -> "discover"
        else -> "audio"
    }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and it
    // recomposes the tab whenever a new avatar map is emitted.
    val roomAvatarUrls by viewModel.roomAvatarUrls.collectAsStateWithLifecycle()
    // Read as a plain property rather than collected. The screen indexes it by room JID and
    // snapshots it with toMap() further down.
    val audioStageSummaries = viewModel.roomAudioStageSummaries
    // Recomputed only when the card list or the section index changes. Filtering uses the derived
    // sectionKey, so each section sees only the cards that report themselves visible there.
    val rotatingRecommendations = remember(recommendedCards, selectedRoomsSection) {
        recommendedCards.filter { it.visibleInRoomsTab(sectionKey) }
    }
    // The list of visible card ids serves as a remember key, together with the section key, for
    // the dismissal flag. Dismissing on "joined" and then switching to "saved" shows the slider
    // again, and the flag also resets when the visible id list changes. A rebuilt list with equal
    // ids compares equal and keeps the dismissal.
    val recommendationPreviewFingerprint = rotatingRecommendations.map { it.id }
    var isRecommendationDismissed by remember(sectionKey, recommendationPreviewFingerprint) {
        mutableStateOf(false)
    }

    // Refresh recommendations whenever the selected section changes.
    LaunchedEffect(sectionKey) {
        // Also runs on first composition. Switching between indices that share the "audio" key
        // does not restart it.
        viewModel.refreshRecommendations()
    }

    // Restarts whenever any of the three lists changes by equality. It requests avatars and
    // summaries once per change, without forcing.
    LaunchedEffect(joinedRooms, savedRooms, discoveredRooms) {
        // Plain concatenation, so a room that is both joined and saved appears twice in the JID
        // list passed to the view model.
        val roomJids = (
            joinedRooms +
                savedRooms.map { it.roomJid } +
                discoveredRooms.map { it.roomJid }
            )
        viewModel.refreshRoomAvatars(roomJids)
        viewModel.refreshRoomAudioStageSummaries(roomJids)
    }

    // A polling loop that runs until the effect is cancelled. Cancellation happens when the
    // section changes, when any list changes, or when the tab leaves composition. Because the
    // section index is a key, entering or leaving the audio tab restarts the loop with the new
    // interval and force flag.
    LaunchedEffect(selectedRoomsSection, joinedRooms, savedRooms, discoveredRooms) {
        val roomJids = (
            joinedRooms +
                savedRooms.map { it.roomJid } +
                discoveredRooms.map { it.roomJid }
            )
        // When all three lists are empty the loop body never runs and nothing is polled. Otherwise
        // the first request fires immediately, before any delay.
        while (roomJids.isNotEmpty()) {
            // force is true only while the audio-stage tab (index 3) is shown.
            viewModel.refreshRoomAudioStageSummaries(
                roomJids,
                force = selectedRoomsSection == 3
            )
            // Polls every 15 seconds on the audio tab and every 30 seconds elsewhere. delay
            // suspends cancellably, so a key change ends the wait at once.
            delay(
                if (selectedRoomsSection == 3) 15_000
                else 30_000
            )
        }
    }

    // The copy of the summary map is used as a remember key, so audioStageRooms is rebuilt
    // whenever the summary contents change by map equality.
    val currentAudioStageSummaries = audioStageSummaries.toMap()
    val audioStageRooms = remember(currentAudioStageSummaries, joinedRooms, savedRooms, discoveredRooms) {
        // Keyed by room JID, so a room found in several lists appears once. Later writes win: a
        // discovered name replaces a saved one, which replaces the joined fallback. For example, a
        // room saved with a null name and discovered as "Lounge" ends up named "Lounge". Joined
        // rooms always start with the JID's toUsername() value.
        val roomMetadata = mutableMapOf<String, String?>()
        joinedRooms.forEach { roomMetadata[it] = it.toUsername() }
        savedRooms.forEach { roomMetadata[it.roomJid] = it.roomName ?: it.roomJid.toUsername() }
        discoveredRooms.forEach { roomMetadata[it.roomJid] = it.roomName ?: it.roomJid.toUsername() }

        // Keeps only rooms whose summary reports enabled == true. A missing summary, or enabled
        // false or null, drops the room.
        roomMetadata.mapNotNull { (jid, name) ->
            val summary = audioStageSummaries[jid]
            if (summary?.enabled == true) {
                // Builds a synthetic DiscoveredRoom with stage enabled and configured forced to
                // true, and the live flag copied from the summary. This lets the audio section
                // reuse the discovered-room shape.
                DiscoveredRoom(
                    roomJid = jid,
                    roomName = name,
                    audioStageEnabled = true,
                    audioStageConfigured = true,
                    audioStageLive = summary.live
                )
            } else null
        }.sortedWith(compareByDescending<DiscoveredRoom> { it.audioStageLive }.thenBy { it.roomName ?: it.roomJid })
    }

    // Fills the tab with a vertical gradient from the surface colour to a faint primary-container
    // tint.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.surface,
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.1f),
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Stacks the section switcher, the optional error, the optional slider and the weighted
        // content area, in that order.
        Column(modifier = Modifier.fillMaxSize()) {
            // Section switcher
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.15f)
            ) {
                // The tab row and its indicator both read selectedRoomsSection, so the highlighted
                // tab follows only the value passed in by the caller.
                SecondaryScrollableTabRow(
                    selectedTabIndex = selectedRoomsSection,
                    containerColor = Color.Transparent,
                    edgePadding = 8.dp,
                    indicator = {
                        TabRowDefaults.SecondaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(selectedRoomsSection),
                            height = 2.dp,
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                        )
                    },
                    divider = {}
                ) {
                    // The order of this list defines the section indices and must match both the
                    // sectionKey mapping and the content switch below.
                    val tabs = listOf(
                        R.string.joined_rooms_title    to Icons.Filled.Groups,
                        R.string.saved_rooms_title     to Icons.Filled.Bookmark,
                        R.string.discovered_rooms_title to Icons.Filled.Explore,
                        R.string.audio_stage_tab        to Icons.Filled.GraphicEq
                    )
                    // Each tab's selected flag drives its icon tint, text colour and font weight.
                    tabs.forEachIndexed { index, (titleRes, icon) ->
                        val selected = selectedRoomsSection == index
                        Tab(
                            selected = selected,
                            onClick = {
                                try {
                                    // This only reports the index to the caller. The tab changes
                                    // only when the caller passes a new selectedRoomsSection back.
                                    // Any Throwable from the callback is logged and swallowed, so
                                    // it does not escape the click handler.
                                    onSectionChange(index)
                                } catch (e: Throwable) {
                                    Log.e("RoomsTab", "Failed to change section", e)
                                }
                            },
                            text = {
                                Row(
                                    modifier = Modifier.padding(vertical = 10.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The content description is null, so screen readers rely on
                                    // the tab's text label.
                                    Icon(
                                        imageVector = icon,
                                        null,
                                        modifier = Modifier.size(16.dp),
                                        tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // Titles come from string resources, so labels follow the
                                    // device locale.
                                    Text(
                                        text = stringResource(titleRes),
                                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                        fontSize = 12.sp,
                                        fontWeight = if (selected) FontWeight.Black else FontWeight.Bold
                                    )
                                }
                            }
                        )
                    }
                }
            }

            // Content
            if (!errorMessage.isNullOrBlank()) {
                // Shown only when the message is non-null and not blank.
                ErrorMessage(message = errorMessage)
            }

            // Recommendations visible in the current section
            if (rotatingRecommendations.isNotEmpty() && !isRecommendationDismissed) {
                // Opening a card joins the room using the view model's default MUC nickname, with
                // a blank nickname turned into null. Once joined, it opens the chat with
                // (joinedRoomJid, true, null). Closing the slider sets the dismissal flag, which
                // stays set until its remember keys change.
                RecommendedCardsSlider(
                    cards = rotatingRecommendations,
                    onClose = { isRecommendationDismissed = true },
                    onOpenRoom = { roomJid ->
                        val customNick = viewModel.defaultMucNickname
                        val nickname = if (customNick.isBlank()) null else customNick
                        viewModel.joinDiscoveredRoom(
                            roomJid = roomJid,
                            nickname = nickname,
                            onJoined = { joinedRoomJid ->
                                onChatClick(joinedRoomJid, true, null)
                            }
                        )
                    }
                )
            }

            // weight(1f) gives the animated content whatever height is left after the switcher,
            // error and slider.
            Box(modifier = Modifier.weight(1f)) {
                AnimatedContent(
                    targetState = selectedRoomsSection,
                    transitionSpec = {
                        if (targetState > initialState) {
                            slideInHorizontally { it } + fadeIn() togetherWith
                                    slideOutHorizontally { -it } + fadeOut()
                        } else {
                            slideInHorizontally { -it } + fadeIn() togetherWith
                                    slideOutHorizontally { it } + fadeOut()
                        }
                    },
                    label = "rooms_content"
                ) { targetSection ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Switches on the animated targetSection rather than the parameter, so the
                        // outgoing section keeps drawing its own list during the transition.
                        when (targetSection) {
                            0 -> {
                                if (joinedRooms.isEmpty()) {
                                    item {
                                        EmptyRoomsState(
                                            message = stringResource(R.string.no_joined_rooms),
                                            icon = Icons.Filled.Groups
                                        )
                                    }
                                } else {
                                    // Item keys are built from the room JID. LazyColumn requires
                                    // unique keys, so each list must hold distinct JIDs.
                                    items(
                                        count = joinedRooms.size,
                                        key = { index -> "joined-${joinedRooms[index]}" }
                                    ) { index ->
                                        JoinedRoomItem(joinedRooms, index, viewModel, onChatClick, onRoomProfile, audioStageSummaries, onViewOccupants, roomAvatarUrls)
                                    }
                                }
                            }
                            1 -> {
                                if (savedRooms.isEmpty()) {
                                    item {
                                        EmptyRoomsState(
                                            message = stringResource(R.string.no_saved_rooms),
                                            icon = Icons.Filled.Bookmark
                                        )
                                    }
                                } else {
                                    items(
                                        count = savedRooms.size,
                                        key = { index -> "saved-${savedRooms[index].roomJid}" }
                                    ) { index ->
                                        SavedRoomItem(savedRooms, index, viewModel, onChatClick, onRoomProfile, audioStageSummaries, onViewOccupants, roomAvatarUrls)
                                    }
                                }
                            }
                            // The empty discover state fills the visible list area and centres a
                            // retry button under the empty message.
                            2 -> {
                                if (discoveredRooms.isEmpty()) {
                                    item {
                                        Column(
                                            modifier = Modifier.fillParentMaxSize(),
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            EmptyRoomsState(
                                                message = stringResource(R.string.no_discovered_rooms),
                                                icon = Icons.Filled.Public
                                            )
                                            Spacer(modifier = Modifier.height(16.dp))
                                            // Asks the view model to reload the discovered rooms.
                                            Button(
                                                onClick = { viewModel.refreshDiscoverRooms() },
                                                shape = RoundedCornerShape(12.dp)
                                            ) {
                                                // While the refresh runs, the button shows a small
                                                // white spinner instead of the icon and label. The
                                                // button stays clickable during this time.
                                                if (viewModel.isRefreshingRooms) {
                                                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                                } else {
                                                    Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(18.dp))
                                                    Spacer(modifier = Modifier.width(8.dp))
                                                    Text(stringResource(R.string.retry_button))
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    items(
                                        count = discoveredRooms.size,
                                        key = { index -> "discovered-${discoveredRooms[index].roomJid}" }
                                    ) { index ->
                                        DiscoveredRoomItem(discoveredRooms, index, viewModel, onChatClick, onRoomProfile, audioStageSummaries, onViewOccupants, roomAvatarUrls)
                                    }
                                }
                            }
                            // Uses the locally derived audioStageRooms, ordered live rooms first
                            // and then by name, falling back to the JID. For example, live "b",
                            // idle "a" and live "a" display as live "a", live "b", idle "a".
                            3 -> {
                                if (audioStageRooms.isEmpty()) {
                                    item {
                                        EmptyRoomsState(
                                            message = stringResource(R.string.no_audio_stage_rooms),
                                            icon = Icons.Filled.GraphicEq
                                        )
                                    }
                                } else {
                                    // The row also receives joinedRooms and savedRooms alongside
                                    // the synthetic room entry.
                                    items(
                                        count = audioStageRooms.size,
                                        key = { index -> "audio-${audioStageRooms[index].roomJid}" }
                                    ) { index ->
                                        AudioRoomItem(audioStageRooms, index, joinedRooms, savedRooms, viewModel, onChatClick, onRoomProfile, onViewOccupants, roomAvatarUrls)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
