/*
 * Holds three composable lambdas, each drawing one Material icon for a floating room panel: a vote
 * icon for the poll, a game controller for the live game and a microphone for the audio stage.
 */
package org.zentadex.talk24.ui.room.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

/**
 * stringResource runs when the icon is composed, so the description comes from the resources in
 * effect at that time.
 */
val roomPollIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.HowToVote,
        contentDescription = stringResource(R.string.room_poll_title)
    )
}

val gameLiveIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.SportsEsports,
        contentDescription = stringResource(R.string.room_game_live_title)
    )
}

val audioStageIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Mic,
        contentDescription = stringResource(R.string.audio_stage_title)
    )
}
