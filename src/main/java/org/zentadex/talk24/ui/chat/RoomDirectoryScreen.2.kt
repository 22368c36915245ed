/*
 * Builds the centered top app bar for the room management screen, plus small getters and setters
 * for the Compose state holders it reads and writes. The bar owns no state. Each action button
 * writes true into a MutableState the caller passes in, and these setters only ever write true
 * from here. Refresh runs three steps in order: it marks the flag as refreshing, asks the
 * ChatViewModel to refresh the room directory, and then launches roomDirectoryRefresh in the given
 * scope with that same flag. Because the button content reads the flag, recomposition swaps the
 * refresh icon for a spinner while the flag is true.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.util.toUsername

/**
 * Each accessor only reads value from its holder. When it is called inside a composable, that read
 * subscribes the composable to later changes of the holder.
 */
private fun currentIntValue(state: MutableIntState): Int = state.intValue

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun isMemberListOpen(state: MutableState<Boolean>): Boolean = state.value

private fun getMemberNames(state: MutableState<List<String>>): List<String> = state.value

private fun isOwnerActionOpen(state: MutableState<Boolean>): Boolean = state.value

private fun getFirstText(state: MutableState<String>): String = state.value

private fun getSecondText(state: MutableState<String>): String = state.value

private fun getThirdText(state: MutableState<String>): String = state.value

/**
 * Writing value schedules recomposition of every composable that read the same holder, which is
 * how a click here reaches the UI that watches the flag.
 */
private fun setRefreshing(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun setPanelOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun setMemberListOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun setOwnerActionOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * It takes state holders rather than plain values, so clicks can write them and the bar recomposes
 * when they change. The refresh coroutine is launched in scope, so its lifetime follows that
 * scope, not this composable.
 */
@Composable
private fun RoomDirectoryTopBar(
    model: ChatViewModel,
    onBack: () -> Unit,
    scope: CoroutineScope,
    panelOpen: MutableState<Boolean>,
    memberListOpen: MutableState<Boolean>,
    roomDirectory: State<RoomDirectory>,
    ownerActionOpen: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    CenterAlignedTopAppBar(
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.room_management_title),
                    fontWeight = FontWeight.Black,
                )
                // The subtitle shows the room's contactJid passed through toUsername, set small in
                // the primary color under the bold title.
                Text(
                    model.contactJid.toUsername(),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        navigationIcon = {
            IconButton(
                onClick = onBack,
                content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) },
            )
        },
        actions = {

            IconButton(
                onClick = { setPanelOpen(panelOpen, true) },
                content = { Icon(Icons.Default.Tune, null) },
            )

            IconButton(
                onClick = { setMemberListOpen(memberListOpen, true) },
                content = { Icon(Icons.Default.Groups, null) },
            )

            // Only room owners get the owner actions button
            if (roomDirectoryOf(roomDirectory).currentUserAffiliation == "owner") {
                // The check is an exact match against the string "owner". Any other affiliation,
                // or a different casing, leaves this button out of the bar entirely instead of
                // disabling it.
                IconButton(
                    onClick = { setOwnerActionOpen(ownerActionOpen, true) },
                    content = { Icon(Icons.Default.ManageAccounts, null) },
                )
            }

            IconButton(
                onClick = {
                    setRefreshing(refreshing, true)
                    model.refreshRoomDirectory()
                    scope.launch { roomDirectoryRefresh(refreshing) }
                },
                content = {
                    if (isRefreshing(refreshing)) {
                        // The spinner is fixed at 24dp, the size of the icon it replaces, so the
                        // button keeps its size while the flag is true.
                        CircularProgressIndicator(
                            Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // The icon shows whenever the flag is false, including on first
                        // composition before any refresh has been requested.
                        Icon(Icons.Default.Refresh, null)
                    }
                },
            )
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.Transparent,
        ),
    )
}
