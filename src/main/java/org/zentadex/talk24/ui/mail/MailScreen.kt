/*
 * Renders the mail screen from a MailViewModel state flow, choosing among a spinner, an error, a
 * subscription prompt, the compose form, a single message or the inbox list. Every branch is
 * driven by the view model's state, and user actions go back as view-model calls, while the
 * drawer's open or closed state and the id awaiting delete confirmation stay local to the
 * composition. The title, back button, app bar actions and floating button all read the same
 * flags, so composing outranks an open message, which outranks the folder list. Deleting takes two
 * steps: a delete tap only stores the message id, and only the dialog's confirm button calls
 * deleteMessage.
 */
package org.zentadex.talk24.ui.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.launch
import org.zentadex.talk24.R

@Composable
fun MailScreen(
    viewModel: MailViewModel,
    onBack: () -> Unit,
    onOpenStore: () -> Unit,
) {
    // Collection runs only while the lifecycle is at least STARTED, so the screen recomposes from
    // the latest state when it comes back to the foreground.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The drawer starts closed and is opened only from the menu action, which is shown once mail
    // has loaded.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Drawer open and close are suspending, so click handlers launch them in this scope, which is
    // cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()

    // Id of the message awaiting delete confirmation
    var pendingDeleteId by remember { mutableStateOf<String?>(null) }

    // A folder tap first asks the view model to switch folders and then closes the drawer; the
    // list refreshes through state, not through this callback.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MailDrawerContent(
                folders = state.folders,
                selectedFolderId = state.selectedFolderId,
                onFolderClick = { folderId ->
                    viewModel.selectFolder(folderId)
                    scope.launch { drawerState.close() }
                },
            )
        },
    ) {
        // Фон всей почты — современный градиент
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.05f)
                        )
                    )
                )
        ) {
            // The transparent container and top bar let the gradient behind the Scaffold show
            // through.
            Scaffold(
                containerColor = Color.Transparent,
                topBar = {
                    CenterAlignedTopAppBar(
                        title = {
                            val title = when {
                                // The order matches the back button. If a folder id has no match
                                // in folders, for example after the list changes, the title falls
                                // back to the generic mail title.
                                state.isComposing -> stringResource(R.string.mail_compose_title)
                                state.selectedMessage == null -> {
                                    state.folders.firstOrNull { it.id == state.selectedFolderId }?.name
                                        ?: stringResource(R.string.mail_title)
                                }
                                else -> stringResource(R.string.mail_message_title)
                            }
                            Text(
                                title, 
                                fontWeight = FontWeight.Black, 
                                letterSpacing = 0.5.sp
                            )
                        },
                        navigationIcon = {
                            IconButton(onClick = {
                                when {
                                    // Back unwinds one level at a time: it leaves compose first,
                                    // then closes the open message, and only from the list does it
                                    // leave the screen.
                                    state.isComposing -> viewModel.closeCompose()
                                    state.selectedMessage != null -> viewModel.closeMessage()
                                    else -> onBack()
                                }
                            }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back), modifier = Modifier.size(28.dp))
                            }
                        },
                        actions = {
                            if (state.selectedMessage != null) {
                                // The id is only stored here, which opens the confirmation dialog
                                // below; nothing is deleted yet.
                                IconButton(onClick = { pendingDeleteId = state.selectedMessage?.id }) {
                                    Icon(Icons.Default.Delete, stringResource(R.string.cd_delete), modifier = Modifier.size(28.dp))
                                }
                            } else if (!state.isComposing && state.hasLoaded) {
                                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                    Icon(Icons.Default.Menu, stringResource(R.string.cd_menu), modifier = Modifier.size(28.dp))
                                }
                                IconButton(onClick = viewModel::refresh) {
                                    Icon(Icons.Default.Refresh, stringResource(R.string.cd_retry), modifier = Modifier.size(28.dp))
                                }
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
                    )
                },
                floatingActionButton = {
                    if (state.hasLoaded && !state.isComposing && state.selectedMessage == null) {
                        // Shown under the same conditions as the menu actions, so starting a new
                        // message is offered only from the list view.
                        ExtendedFloatingActionButton(
                            onClick = { viewModel.startCompose() },
                            icon = { Icon(Icons.AutoMirrored.Filled.Send, "Write") },
                            text = ComposableSingletons_MailScreenKt.composeButtonText,
                            shape = RoundedCornerShape(20.dp),
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = Color.White,
                            elevation = FloatingActionButtonDefaults.elevation(0.dp, 4.dp)
                        )
                    }
                }
            ) { padding ->
                Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // Branch order sets priority. If isLoading and error are both set, only the
                    // spinner shows, and the error appears once loading ends.
                    when {
                        state.isLoading -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(strokeWidth = 2.dp)
                            }
                        }
                        // Retry clears the error before refreshing, so the next refresh is not
                        // hidden behind the old error branch.
                        state.error != null -> MailError(state.error ?: "", onRetry = { 
                            viewModel.clearError()
                            viewModel.refresh() 
                        }, modifier = Modifier.align(Alignment.Center))
                        // Reached when nothing is loading and there is no error but mail has not
                        // loaded; the prompt shows the account label and links to the store.
                        !state.hasLoaded -> MailSubscriptionRequired(state.accountLabel, onOpenStore, modifier = Modifier.align(Alignment.Center))
                        state.isComposing -> {
                            ComposeMailView(model = viewModel)
                        }
                        state.selectedMessage != null -> {
                            // This branch runs only when selectedMessage is non-null, and the
                            // value is read once so every callback below sees the same message.
                            val selectedMessage = state.selectedMessage!!
                            val currentFolder = state.folders.firstOrNull { it.id == state.selectedFolderId }
                            // Spam handling depends on the current folder's role, not on the
                            // message. A missing folder counts as not junk.
                            val isJunk = currentFolder?.role == "junk"
                            
                            // Each action passes the message to the view model, except delete,
                            // which goes through the same pendingDeleteId confirmation as the top
                            // bar button.
                            MailMessageView(
                                message = selectedMessage, 
                                isJunk = isJunk,
                                onReply = { viewModel.replyTo(it) }, 
                                onForward = { viewModel.forward(it) }, 
                                onArchive = { viewModel.archiveMessage(it.id) }, 
                                onDeleteRequest = { pendingDeleteId = it.id }, 
                                onMarkUnread = { viewModel.markUnread(it.id) },
                                onMarkSpam = { viewModel.markSpam(it.id) },
                                onMarkNotSpam = { viewModel.markNotSpam(it.id) }
                            )
                        }
                        else -> {
                            // Tapping a row opens that message through the view model, which
                            // switches this when to the message branch.
                            MailInbox(address = state.accountLabel, messages = state.messages, onMessageClick = viewModel::openMessage)
                        }
                    }
                }
            }
        }

        // The dialog stays open while an id is pending. Confirm deletes the captured id and then
        // clears it, and dismissing or cancelling only clears it, so nothing is deleted.
        pendingDeleteId?.let { deleteId ->
            AlertDialog(
                onDismissRequest = { pendingDeleteId = null },
                confirmButton = { TextButton(onClick = { viewModel.deleteMessage(deleteId); pendingDeleteId = null }) { Text(stringResource(R.string.mail_confirm_delete)) } },
                dismissButton = { TextButton(onClick = { pendingDeleteId = null }) { Text(stringResource(R.string.mail_cancel)) } },
                title = { Text(stringResource(R.string.mail_delete_title)) },
                text = { Text(stringResource(R.string.mail_delete_message)) },
            )
        }
    }
}
