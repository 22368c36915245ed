/*
 * Renders the anonymous-matching screen from the ViewModel's state flow and sends user actions
 * back to the ViewModel or out through the navigation callbacks. The layout has three stacked
 * sections inside one vertically scrolling column: status and alert cards, a fixed-height area
 * with the attempts ring and the availability toggle, and the matching status plus filters. The
 * only state held locally is which help dialog is open. When a match with a non-blank session that
 * is not minimized appears, the screen calls onOpenSession on its own.
 */
package org.zentadex.talk24.ui.anonymous

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R

@Composable
fun AnonymousChatScreen(
    viewModel: AnonymousChatViewModel,
    onBack: () -> Unit,
    onOpenStore: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSession: () -> Unit = {},
) {
    // Each new state value recomposes the whole screen, and collection pauses while the lifecycle
    // is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the title and body string resource IDs returned by contextHelp; null means no dialog
    // is shown.
    var dialog by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Opens the session screen as soon as a match with a live session exists
    LaunchedEffect(state.matched, state.sessionId) {
        // The effect runs on first composition and again whenever matched or sessionId changes,
        // but not when only sessionMinimized changes. For example, matched=true,
        // sessionMinimized=false and sessionId="abc" navigates away, while the same state with
        // sessionMinimized=true stays here and shows the resume button instead.
        if (state.matched && !state.sessionMinimized && state.sessionId.isNotBlank()) {
            onOpenSession()
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.anon_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { dialog = contextHelp(state) }) {
                        Icon(Icons.Outlined.HelpOutline, contentDescription = null)
                    }
                    TextButton(onClick = onOpenStore) { Text(stringResource(R.string.wallet_store)) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.background,
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                        ),
                    ),
                )
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                AnonymousStatusPanel(state)
                // The effect above skips minimized sessions, so this button is the way back. It
                // notifies the ViewModel before navigating.
                if (state.matched && state.sessionMinimized) {
                    Button(
                        onClick = {
                            viewModel.resumeSession()
                            onOpenSession()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.chat_resume_session)) }
                }
                // These cards are independent checks, so a disabled service, an incomplete profile
                // and an error can all appear together.
                if (!state.serviceEnabled) ErrorCard(androidx.compose.ui.res.stringResource(R.string.anon_service_disabled))
                if (!state.profileComplete) {
                    MissingProfileCard(onOpenProfile)
                }
                state.error?.let { ErrorCard(it) }
            }

            // The height bounds keep this area in place even when it is empty after a match, so
            // the sections below do not shift.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 340.dp, max = 400.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (!state.matched) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AnonymousAttemptsRing(state)
                        // The toggle sends the negation of the availability captured in the
                        // current state snapshot.
                        AnonymousPrimaryAction(
                            state = state,
                            onClick = { viewModel.setAvailable(!state.available) },
                        )
                    }
                }
            }

            Column(
                modifier = Modifier.padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The matching status text only appears while searching and no match exists yet.
                if (state.waiting && !state.matched) {
                    InfoCard(buildMatchingStatusText(state))
                }
                // The filters are shown in every state and receive the ViewModel directly to apply
                // changes.
                AnonymousFiltersModule(state, viewModel)
            }
        }
    }

    // Both dismissing the dialog and pressing OK reset it to null. The first resource ID becomes
    // the title and the second becomes the body.
    dialog?.let { pair ->
        AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton(onClick = { dialog = null }) { Text(stringResource(R.string.common_ok)) } },
            title = { Text(stringResource(pair.first)) },
            text = { Text(stringResource(pair.second)) },
        )
    }
}
