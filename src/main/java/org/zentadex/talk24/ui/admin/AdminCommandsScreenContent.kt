/*
 * Renders AdminCommandsViewModel's state for one entity: a spinner while discovering or executing,
 * the command's form while it needs input, an outcome page after completion or failure, and the
 * discovered command list when idle. Every user action goes back to the ViewModel. The refresh
 * icon and the outcome's button call refreshCommands, and a row tap calls startCommand with its
 * node. Form steps call submitForm or cancelCommand with the command held in the NeedInput state.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager

/** Lists the ad-hoc commands [jid] offers and runs the one picked, form by form. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminCommandsScreen(jid: String, xmppManager: XmppManager, onBack: () -> Unit) {
    // The key includes the jid so each entity gets its own ViewModel in the store; without it,
    // opening a second entity would reuse the first one's instance and commands. The factory runs
    // only when no ViewModel exists under that key.
    val viewModel: AdminCommandsViewModel = viewModel(key = "admin_commands_$jid") { AdminCommandsViewModel(xmppManager, jid) }
    // Collection pauses while the screen's lifecycle is below the started state.
    val commands by viewModel.commands.collectAsStateWithLifecycle()
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(jid) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.refreshCommands() }) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.retry_button))
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Each branch replaces the whole box content, so the command list is hidden while a
            // command runs or shows its result.
            when (val state = viewModel.state) {
                AdHocState.Discovering, AdHocState.Executing ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                is AdHocState.NeedInput -> AdHocForm(
                    form = state.form,
                    onNext = { viewModel.submitForm(state.command, it) },
                    onComplete = { viewModel.submitForm(state.command, it) },
                    onCancel = { viewModel.cancelCommand(state.command) }
                )
                is AdHocState.Completed -> AdHocOutcome(
                    state.message ?: state.messageRes?.let { stringResource(it) }.orEmpty(),
                    isError = false,
                    onDone = { viewModel.refreshCommands() }
                )
                is AdHocState.Error -> AdHocOutcome(
                    listOfNotNull(stringResource(state.messageRes), state.detail).joinToString("\n"),
                    isError = true,
                    onDone = { viewModel.refreshCommands() }
                )
                // An idle state with no commands shows the empty notice instead of an empty list.
                AdHocState.Idle -> if (commands.isEmpty()) {
                    Text(stringResource(R.string.no_commands_discovered), modifier = Modifier.align(Alignment.Center))
                } else {
                    // Null names and nodes become empty strings; AdminCommandItem's blank check
                    // then shows the node in place of an empty name.
                    val items = commands.map { Triple(it.entityID, it.name.orEmpty(), it.node.orEmpty()) }
                    val itemContent = ItemContent4(items, viewModel, context)
                    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                        // Rows are created lazily by index, each looked up in the same items list
                        // that itemContent was built from.
                        items(items.size) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}

/** One discovered command; a tap starts it. */
@Composable
fun AdminCommandItem(description: String, node: String, viewModel: AdminCommandsViewModel, context: Context) {
    // A blank description falls back to the node, and the tap starts the command by its node
    // alone, not by the entity ID.
    ListItem(
        headlineContent = { Text(description.ifBlank { node }) },
        supportingContent = { Text(node, style = MaterialTheme.typography.bodySmall) },
        leadingContent = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable { viewModel.startCommand(node) }
    )
}

/**
 * The single button is labelled as back but only calls onDone, which both callers use to refresh
 * the command list rather than leave the screen. The text takes the error colour when isError is
 * set.
 */
@Composable
private fun AdHocOutcome(text: String, isError: Boolean, onDone: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        Button(onClick = onDone) { Text(stringResource(R.string.back)) }
    }
}
