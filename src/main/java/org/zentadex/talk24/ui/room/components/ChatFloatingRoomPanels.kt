/*
 * Draws a live chat room's floating overlays inside a Box: a poll card, an audio-stage panel, a
 * game panel, a draw-and-guess panel, one panel for the other room activities, a restore button
 * for each, and a video overlay. The caller owns every hidden flag and gets each change through
 * its callback. ChatFloatingRoomPanels turns the incoming room state into show flags, counts the
 * visible panels, and places them in a RoomFloatingStack. buildFloatingRoomEntertainment picks one
 * active trivia, spin, slot, ludo or vault activity, in that order of priority, and wraps it as a
 * LiveRoomEntertainmentUi. Panel actions call ChatViewModel methods or navigate to the full
 * entertainment screens.
 */
package org.zentadex.talk24.ui.room.components

import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Token
import androidx.compose.material.icons.filled.Toll
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.util.Locale
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.audio.AudioStageCompactPanel
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.shell.FloatingVideoOverlay
import org.zentadex.talk24.ui.entertainment.components.ActiveRoomPollCard
import org.zentadex.talk24.ui.entertainment.components.RoomDrawGuessFloatingPanel
import org.zentadex.talk24.ui.entertainment.components.RoomEntertainmentFloatingPanel
import org.zentadex.talk24.ui.entertainment.components.RoomFloatingStack
import org.zentadex.talk24.ui.entertainment.components.RoomGameFloatingPanel
import org.zentadex.talk24.ui.entertainment.components.roomFloatingItem
import org.zentadex.talk24.ui.entertainment.core.EntertainmentRoutes
import org.zentadex.talk24.ui.entertainment.core.LiveRoomEntertainmentAction
import org.zentadex.talk24.ui.entertainment.core.LiveRoomEntertainmentUi
import org.zentadex.talk24.ui.entertainment.core.buildLudoFloatingActionPolicy
import org.zentadex.talk24.ui.entertainment.core.ludoPawnCanMoveInRoom

/**
 * Recomposes from its parameters alone and keeps no state of its own. Each hide and restore goes
 * back to the caller through an on…HiddenChange callback, and each player action goes straight to
 * viewModel with the id of the round or game currently shown.
 */
@Composable
fun BoxScope.ChatFloatingRoomPanels(
    viewModel: ChatViewModel,
    navController: NavController,
    roomActive: Boolean,
    roomDirectory: RoomDirectory,
    roomGameEnabled: Boolean,
    activeRoomGames: List<RoomGameUi>,
    activeRoomLudoGames: List<RoomLudoGameUi>,
    activeRoomTriviaRounds: List<RoomTriviaRoundUi>,
    activeRoomDrawRounds: List<RoomDrawRoundUi>,
    activeRoomSpinRounds: List<RoomSpinRoundUi>,
    activeRoomSlotRounds: List<RoomSpinRoundUi>,
    activeRoomVaultRounds: List<RoomVaultRoundUi>,
    activeRoomPoll: RoomPollUi,
    pollCanVote: Boolean,
    roomAudioStage: RoomAudioStageUi,
    roomAudioStageToken: RoomAudioStageTokenUi,
    audioStageRtcState: AudioStageRtcState,
    currentAudioStageBareJid: String,
    localEntertainmentNickname: String,
    pollCardHidden: Boolean,
    onPollCardHiddenChange: (Boolean) -> Unit,
    roomGameHidden: Boolean,
    onRoomGameHiddenChange: (Boolean) -> Unit,
    roomEntertainmentHidden: Boolean,
    onRoomEntertainmentHiddenChange: (Boolean) -> Unit,
    audioStageHidden: Boolean,
    onAudioStageHiddenChange: (Boolean) -> Unit,
    floatingVideoUrl: String?,
    onFloatingVideoUrlChange: (String?) -> Unit,
    onJoinAudioStage: () -> Unit,
    onToggleAudioStageMute: () -> Unit
) {
    // Only used to show the Toast when a vote is refused.
    val context = LocalContext.current
    // Stopping the built activity also calls onDismiss, so the panel hides at once instead of
    // waiting for the round to end.
    val activeRoomEntertainment = buildFloatingRoomEntertainment(
        model = viewModel,
        currentAudioStageBareJid = currentAudioStageBareJid,
        localEntertainmentNickname = localEntertainmentNickname,
        roomDirectory = roomDirectory,
        activeRoomTriviaRounds = activeRoomTriviaRounds,
        activeRoomSpinRounds = activeRoomSpinRounds,
        activeRoomSlotRounds = activeRoomSlotRounds,
        activeRoomLudoGames = activeRoomLudoGames,
        activeRoomVaultRounds = activeRoomVaultRounds,
        onDismiss = { onRoomEntertainmentHiddenChange(true) }
    )
    // Only the first active entry of each list is shown; any later active games or draw rounds are
    // ignored here.
    val activeRoomGame = activeRoomGames.firstOrNull { it.active }
    val activeRoomDrawRound = activeRoomDrawRounds.firstOrNull { it.active }

    // Keyed on activityId, which starts with the activity kind, so "trivia_rush:5" and
    // "spin_bottle:5" count as different. When a new activity starts, a panel the user hid earlier
    // is shown again; when the activity ends (id becomes null), the flag is left as it is.
    LaunchedEffect(activeRoomEntertainment?.activityId) {
        if (activeRoomEntertainment != null) onRoomEntertainmentHiddenChange(false)
    }
    // Draw rounds share the entertainment hidden flag, so a new round reopens that panel slot too.
    LaunchedEffect(activeRoomDrawRound?.roundId) {
        if (activeRoomDrawRound != null) onRoomEntertainmentHiddenChange(false)
    }
    // A new gameId reopens the game panel even if the previous game's panel was hidden.
    LaunchedEffect(activeRoomGame?.gameId) {
        if (activeRoomGame != null) onRoomGameHiddenChange(false)
    }

    // The stage must be both enabled and live; the user can hide it only while both hold.
    val showFloatingAudioStage = roomActive &&
        roomAudioStage.enabled &&
        roomAudioStage.live &&
        !audioStageHidden
    val showFloatingRoomGame = roomActive &&
        roomGameEnabled &&
        activeRoomGame != null &&
        !roomGameHidden
    // No enable flag is checked here, unlike the game panel; an active draw round is enough.
    val showFloatingRoomDrawGuess = roomActive &&
        activeRoomDrawRound != null &&
        !roomEntertainmentHidden
    // Gives way to any active room game or draw round, so the stack never holds two entertainment
    // panels. It also gives way to a game while roomGameEnabled is false and that game's own panel
    // is not drawn.
    val showFloatingRoomEntertainment = roomActive &&
        activeRoomEntertainment != null &&
        activeRoomGame == null &&
        activeRoomDrawRound == null &&
        !roomEntertainmentHidden
    // Feeds both the stack sizing and the poll limit. For example, audio stage plus game gives 2,
    // so the poll card is pushed out of view.
    val floatingPanelCount = listOf(
        showFloatingAudioStage,
        showFloatingRoomGame,
        showFloatingRoomDrawGuess,
        showFloatingRoomEntertainment
    ).count { it }
    // The poll card only floats while fewer than two other panels are shown.
    val showFloatingPoll = roomActive &&
        activeRoomPoll.active &&
        !pollCardHidden &&
        floatingPanelCount < 2
    // Shows the poll button both when the user hid the card and when the panel count pushed it
    // out. In the second case, tapping it clears pollCardHidden, but the card stays away until
    // fewer than two panels remain.
    val showRestoreFloatingPoll = roomActive &&
        activeRoomPoll.active &&
        !showFloatingPoll
    // Moves the stack below the poll card, since both are aligned TopCenter.
    val floatingStackTop = if (showFloatingPoll) 132.dp else 10.dp

    if (showRestoreFloatingPoll) {
        FloatingActionButton(
            onClick = { onPollCardHiddenChange(false) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(14.dp)
                .size(48.dp),
            containerColor = MaterialTheme.colorScheme.primaryContainer
        ) {
            Icon(Icons.Default.Poll, contentDescription = null)
        }
    }

    if (showFloatingPoll) {
        // Votes go out with this poll's id and the tapped option index. A refused vote shows
        // "already voted" when the poll is marked voted, otherwise the generic "unavailable"
        // message.
        ActiveRoomPollCard(
            poll = activeRoomPoll,
            canVote = pollCanVote,
            onVote = { optionIndex -> viewModel.voteRoomPoll(activeRoomPoll.pollId, optionIndex) },
            onAlreadyVoted = {
                android.widget.Toast.makeText(
                    context,
                    context.getString(if (activeRoomPoll.voted) R.string.room_poll_already_voted else R.string.room_poll_vote_unavailable),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            },
            onHide = { onPollCardHiddenChange(true) },
            onOpenResults = { navController.navigate("room-poll-results/${Uri.encode(viewModel.contactJid)}") },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }

    // Shown only when the user hid the game panel. Its top offset depends on whether the poll is
    // active and not user-hidden, not on whether the card is actually showing: 92dp or 72dp.
    if (roomActive && roomGameEnabled && activeRoomGame != null && roomGameHidden) {
        FloatingActionButton(
            onClick = { onRoomGameHiddenChange(false) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = if (activeRoomPoll.active && !pollCardHidden) 92.dp else 72.dp, end = 14.dp)
                .size(48.dp),
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Icon(Icons.Default.Extension, contentDescription = null)
        }
    }

    // One button restores both the entertainment panel and the draw panel, because they share the
    // hidden flag.
    if (roomActive && (activeRoomEntertainment != null || activeRoomDrawRound != null) && roomEntertainmentHidden) {
        val entertainment = activeRoomEntertainment
        FloatingActionButton(
            onClick = { onRoomEntertainmentHiddenChange(false) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = if (activeRoomPoll.active && !pollCardHidden) 148.dp else 128.dp, end = 14.dp)
                .size(48.dp),
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        ) {
            // With only a draw round active, entertainment is null, so the palette icon and the
            // draw-guess title are used.
            Icon(entertainment?.icon ?: Icons.Default.Palette, contentDescription = stringResource(entertainment?.titleRes ?: R.string.entertainment_draw_guess_title))
        }
    }

    // Placed in the TopStart corner, apart from the poll, game and entertainment buttons on the
    // right.
    if (audioStageHidden && roomActive && roomAudioStage.enabled && roomAudioStage.live) {
        FloatingActionButton(
            onClick = { onAudioStageHiddenChange(false) },
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(14.dp)
                .size(48.dp),
            containerColor = MaterialTheme.colorScheme.tertiaryContainer
        ) {
            Icon(Icons.Default.RecordVoiceOver, contentDescription = null)
        }
    }

    // The content lambda reads compact, dense and visibleItemCount from the stack's receiver scope
    // and passes that scope to roomFloatingItem. Panels appear in the order audio, game, draw,
    // entertainment.
    RoomFloatingStack(
        itemCount = floatingPanelCount,
        topPadding = floatingStackTop,
        modifier = Modifier.align(Alignment.TopCenter)
    ) {
        if (showFloatingAudioStage) {
            // Seat approval is passed as a method reference; the other seat actions are forwarded
            // through lambdas.
            AudioStageCompactPanel(
                stage = roomAudioStage,
                token = roomAudioStageToken,
                rtcState = audioStageRtcState,
                onDismiss = { onAudioStageHiddenChange(true) },
                onJoinAudio = onJoinAudioStage,
                onToggleMute = onToggleAudioStageMute,
                onRequestSeat = { seat -> viewModel.requestRoomAudioStageSeat(seat) },
                onLeaveSeat = { seat -> viewModel.leaveRoomAudioStageSeat(seat) },
                onApproveSeat = viewModel::approveRoomAudioStageSeat,
                onClearSeat = { seat -> viewModel.clearRoomAudioStageSeat(seat) },
                modifier = Modifier.roomFloatingItem(this),
                compact = compact,
                minimal = dense
            )
        }

        // The second null check lets the compiler smart-cast activeRoomGame inside this branch.
        if (showFloatingRoomGame && activeRoomGame != null) {
            RoomGameFloatingPanel(
                game = activeRoomGame,
                currentUserBareJid = currentAudioStageBareJid,
                allowCancel = roomDirectory.canManageRoom || activeRoomGame.playerX.substringBefore("/").lowercase(Locale.US) == currentAudioStageBareJid,
                onMove = { index -> viewModel.playRoomGameMove(activeRoomGame.gameId, index, "") },
                onCancel = {
                    onRoomGameHiddenChange(true)
                    viewModel.cancelRoomGame(activeRoomGame.gameId)
                },
                onDismiss = { onRoomGameHiddenChange(true) },
                onOpenManage = { navController.navigate(EntertainmentRoutes.roomTicTacToe(viewModel.contactJid)) },
                modifier = Modifier.roomFloatingItem(this),
                collapsed = compact
            )
        }

        if (showFloatingRoomDrawGuess && activeRoomDrawRound != null) {
            RoomDrawGuessFloatingPanel(
                round = activeRoomDrawRound,
                currentUserBareJid = currentAudioStageBareJid,
                onDrawingChange = { strokesJson -> viewModel.updateRoomDrawStrokes(activeRoomDrawRound.roundId, strokesJson, localEntertainmentNickname) },
                onGuess = { guess -> viewModel.guessRoomDraw(activeRoomDrawRound.roundId, guess, localEntertainmentNickname) },
                onCancel = {
                    onRoomEntertainmentHiddenChange(true)
                    viewModel.cancelRoomDraw(activeRoomDrawRound.roundId)
                },
                onDismiss = { onRoomEntertainmentHiddenChange(true) },
                onOpen = { navController.navigate(EntertainmentRoutes.roomDrawGuess(viewModel.contactJid)) },
                modifier = Modifier.roomFloatingItem(this),
                compact = compact
            )
        }

        // Same smart-cast guard as the game branch.
        if (showFloatingRoomEntertainment && activeRoomEntertainment != null) {
            RoomEntertainmentFloatingPanel(
                activity = activeRoomEntertainment,
                modifier = Modifier.roomFloatingItem(this),
                compact = compact && visibleItemCount > 1,
                dense = dense,
                onDismiss = { onRoomEntertainmentHiddenChange(true) },
                onOpen = { navController.navigate(activeRoomEntertainment.route) }
            )
        }
    }

    // Composed last, so inside the Box the video overlay draws above every panel and button.
    if (floatingVideoUrl != null) {
        FloatingVideoOverlay(
            videoUrl = floatingVideoUrl,
            onClose = { onFloatingVideoUrlChange(null) }
        )
    }
}

/**
 * Composable because labels come from stringResource. Each active kind is checked in a fixed order
 * and the first found wins, so one active trivia round hides any active spin, slot, ludo or vault
 * rounds. Returns null when none of the lists has an active entry.
 */
@Composable
private fun buildFloatingRoomEntertainment(
    model: ChatViewModel,
    currentAudioStageBareJid: String,
    localEntertainmentNickname: String,
    roomDirectory: RoomDirectory,
    activeRoomTriviaRounds: List<RoomTriviaRoundUi>,
    activeRoomSpinRounds: List<RoomSpinRoundUi>,
    activeRoomSlotRounds: List<RoomSpinRoundUi>,
    activeRoomLudoGames: List<RoomLudoGameUi>,
    activeRoomVaultRounds: List<RoomVaultRoundUi>,
    onDismiss: () -> Unit
): LiveRoomEntertainmentUi? {
    // At most four choices become answer buttons; any extra choices are reachable only on the full
    // screen.
    val trivia = activeRoomTriviaRounds.firstOrNull { it.active }
    if (trivia != null) {
        return LiveRoomEntertainmentUi(
            activityId = "trivia_rush:${trivia.roundId}",
            titleRes = R.string.entertainment_trivia_rush_title,
            icon = Icons.Default.Lightbulb,
            accent = Color(0xFFF59E0B),
            title = trivia.title,
            body = trivia.question,
            route = EntertainmentRoutes.roomTriviaRush(model.contactJid),
            actions = trivia.choices.take(4).map { choice ->
                LiveRoomEntertainmentAction(choice) {
                    model.answerRoomTrivia(trivia.roundId, choice, localEntertainmentNickname)
                }
            },
            canStop = roomDirectory.canManageRoom,
            onStop = {
                onDismiss()
                model.cancelRoomTrivia(trivia.roundId)
            }
        )
    }

    val spin = activeRoomSpinRounds.firstOrNull { it.active }
    // A blank prompt falls back to the winner's nickname as the panel body.
    if (spin != null) {
        return LiveRoomEntertainmentUi(
            activityId = "spin_bottle:${spin.roundId}",
            titleRes = R.string.entertainment_spin_bottle_title,
            icon = Icons.Default.Token,
            accent = Color(0xFFEC4899),
            title = spin.title,
            body = spin.prompt.ifBlank { spin.winnerNick },
            route = EntertainmentRoutes.roomSpinBottle(model.contactJid),
            actions = listOf(
                LiveRoomEntertainmentAction(stringResource(R.string.spin_bottle_spin_now)) {
                    model.spinRoomBottle(spin.roundId, localEntertainmentNickname)
                }
            ),
            canStop = roomDirectory.canManageRoom,
            onStop = {
                onDismiss()
                model.cancelRoomSpin(spin.roundId)
            }
        )
    }

    val slot = activeRoomSlotRounds.firstOrNull { it.active }
    // The round itself is passed through as slotRound along with the generic fields.
    if (slot != null) {
        return LiveRoomEntertainmentUi(
            activityId = "slot_777:${slot.roundId}",
            titleRes = R.string.entertainment_slot_777_title,
            icon = Icons.Default.Toll,
            accent = Color(0xFFEAB308),
            title = slot.title,
            body = slot.prompt.ifBlank { stringResource(R.string.slot_777_reels_waiting) },
            route = EntertainmentRoutes.roomSlot777(model.contactJid),
            actions = listOf(
                LiveRoomEntertainmentAction(stringResource(R.string.slot_777_spin_now)) {
                    model.spinRoomSlot(slot.roundId, localEntertainmentNickname)
                }
            ),
            canStop = roomDirectory.canManageRoom,
            onStop = {
                onDismiss()
                model.cancelRoomSlot(slot.roundId)
            },
            slotRound = slot
        )
    }

    val ludo = activeRoomLudoGames.firstOrNull { it.active }
    if (ludo != null) {
        // The policy decides seating and whether rolling is allowed for the current bare jid.
        val ludoPolicy = buildLudoFloatingActionPolicy(ludo, currentAudioStageBareJid)
        val actions = buildList {
            // Join is offered only to an unseated user while a seat is free, and it targets the
            // first free seat.
            if (!ludoPolicy.isCurrentUserSeated && ludoPolicy.firstEmptySeat != null) {
                add(
                    LiveRoomEntertainmentAction(stringResource(R.string.ludo_wheel_join_seat)) {
                        model.joinRoomLudo(ludo.gameId, ludoPolicy.firstEmptySeat, localEntertainmentNickname)
                    }
                )
            }
            // The roll button appears only before a roll is made (lastRoll 0). It is still listed
            // when the policy forbids rolling, just disabled.
            if (ludo.lastRoll == 0) {
                add(
                    LiveRoomEntertainmentAction(stringResource(R.string.ludo_wheel_roll_dice), enabled = ludoPolicy.canRoll) {
                        model.rollRoomLudo(ludo.gameId)
                    }
                )
            }
            // Move buttons appear only for the player whose seat has the turn, and only after a
            // roll. One button is added for each pawn that can move by lastRoll. Pawn numbers are
            // 1-based: the pawn at index 2 is sent as 3.
            val currentSeat = ludo.seats.find { it.seat == ludo.currentSeat }
            if (currentSeat != null &&
                currentSeat.player?.substringBefore("/")?.lowercase(Locale.US) == currentAudioStageBareJid &&
                ludo.lastRoll > 0
            ) {
                currentSeat.pawns.forEachIndexed { index, position ->
                    if (ludoPawnCanMoveInRoom(position, ludo.lastRoll)) {
                        add(
                            LiveRoomEntertainmentAction(stringResource(R.string.ludo_wheel_move_pawn, index + 1)) {
                                model.moveRoomLudoPawn(ludo.gameId, index + 1)
                            }
                        )
                    }
                }
            }
        }
        // Along with the generic fields, the raw game and the direct seat, roll and pawn callbacks
        // are passed on for richer rendering.
        return LiveRoomEntertainmentUi(
            activityId = "ludo_wheel:${ludo.gameId}",
            titleRes = R.string.entertainment_ludo_wheel_title,
            icon = Icons.Default.RocketLaunch,
            accent = Color(0xFF22C55E),
            title = ludo.title,
            body = if (ludo.actionRoll > 0) {
                if (ludo.actionType == "pass") {
                    stringResource(R.string.ludo_wheel_roll_passed, ludo.actionRoll)
                } else {
                    stringResource(R.string.ludo_wheel_rolled_value, ludo.actionRoll)
                }
            } else {
                stringResource(R.string.ludo_wheel_current_turn, ludo.currentSeat, ludo.lastRoll)
            },
            route = EntertainmentRoutes.roomLudoWheel(model.contactJid),
            actions = actions,
            canStop = roomDirectory.canManageRoom || (ludo.seats.find { it.seat == 1 }?.player?.substringBefore("/")?.lowercase(Locale.US) ?: "") == currentAudioStageBareJid,
            onStop = {
                onDismiss()
                model.cancelRoomLudo(ludo.gameId)
            },
            ludoGame = ludo,
            currentBareJid = currentAudioStageBareJid,
            onLudoJoinSeat = { seat -> model.joinRoomLudo(ludo.gameId, seat, localEntertainmentNickname) },
            onLudoRoll = { model.rollRoomLudo(ludo.gameId) },
            onLudoPawnClick = { pawn -> model.moveRoomLudoPawn(ludo.gameId, pawn) }
        )
    }

    val vault = activeRoomVaultRounds.firstOrNull { it.active }
    if (vault != null) {
        return LiveRoomEntertainmentUi(
            activityId = "vault_hunt:${vault.roundId}",
            titleRes = R.string.entertainment_vault_hunt_title,
            icon = Icons.Default.Token,
            accent = Color(0xFF8B5CF6),
            title = vault.title,
            body = vault.prompt,
            route = EntertainmentRoutes.roomVaultHunt(model.contactJid),
            actions = vault.choices.take(4).map { choice ->
                LiveRoomEntertainmentAction(choice) {
                    model.unlockRoomVault(vault.roundId, choice, localEntertainmentNickname)
                }
            },
            canStop = roomDirectory.canManageRoom,
            onStop = {
                onDismiss()
                model.cancelRoomVault(vault.roundId)
            }
        )
    }

    // Nothing active, so no entertainment panel or restore button is shown unless a draw round is
    // active.
    return null
}
