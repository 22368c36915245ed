/*
 * Compose screen for server-wide admin work over XMPP. On entry it probes ad-hoc commands on the
 * account's bare JID and on the server domain, then fills three nullable flags and an ownership
 * flag. Rendering branches on those flags: a spinner while both probes are pending, an empty
 * message when neither target has commands, and otherwise a list of targets, with tabs added for
 * owners. Tapping a target stores its JID, and AdminCommandsScreen then replaces the whole screen
 * until its back action clears it. AdminPushPanel reads stored settings once, shows the push
 * configuration status, and passes the form fields to sendAdminPush in a coroutine.
 */
package org.zentadex.talk24.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.data.AdminPushRepository
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager

/**
 * Entry point for server-wide operator work. Owners get tabs for roles, push notifications
 * and recommended cards next to the plain list of ad-hoc command targets.
 */
@Composable
fun ServerAdminScreen(
    xmppManager: XmppManager,
    onBack: () -> Unit
) {
    // Null shows the chooser. A non-null value is the JID whose command list fills the screen
    // instead.
    var commandsJid by remember { mutableStateOf<String?>(null) }
    // Null means the probe has not finished; a blank JID skips its probe, so its flag stays null.
    // After a probe the flag holds true or false.
    var userHasCommands by remember { mutableStateOf<Boolean?>(null) }
    var serverHasCommands by remember { mutableStateOf<Boolean?>(null) }
    var isOwner by remember { mutableStateOf(false) }
    val connection = xmppManager.connection
    // Taking the bare JID drops the resource part. When there is no connection, orEmpty yields an
    // empty string, and the effect below treats that as "skip this probe".
    val userJid = connection?.user?.asBareJid()?.toString().orEmpty()
    val serverJid = connection?.xmppServiceDomain?.toString().orEmpty()

    // Keyed on both strings, so the probes run again whenever the connected identity changes. The
    // flags are overwritten, not reset, on each run.
    LaunchedEffect(userJid, serverJid) {
        if (userJid.isNotBlank()) {
            // runCatching turns any discovery failure into null, which counts the same as an empty
            // list.
            val userCmds = runCatching { xmppManager.discoverAdHocCommands(userJid) }.getOrNull()
            userHasCommands = !userCmds.isNullOrEmpty()
        }
        if (serverJid.isNotBlank()) {
            val commands = runCatching { xmppManager.discoverAdHocCommands(serverJid) }.getOrNull()
            // Ownership is decided only by whether the permission-edit node appears among the
            // server's commands.
            val hasEdit = commands.orEmpty().any { it.node == "talk24-store/permission-edit" }
            if (hasEdit) {
                serverHasCommands = true
                isOwner = true
            } else {
                // Without the edit command, ownership is proven by being allowed to run the permissions command.
                val ok = runCatching {
                    // Only whether this call throws matters; its returned value is discarded.
                    xmppManager.executeAdHocCommand(serverJid, "talk24-store/permissions")
                }.isSuccess
                // Example: an empty command list with a successful execute gives serverHasCommands
                // = true and isOwner = true. A non-empty list without the edit node and a failed
                // execute gives commands but no ownership.
                serverHasCommands = !commands.isNullOrEmpty() || ok
                isOwner = ok
            }
        }
    }

    // A local val is needed because a delegated var cannot be smart-cast to non-null.
    val currentJid = commandsJid
    if (currentJid != null) {
        AdminCommandsScreen(
            jid = currentJid,
            xmppManager = xmppManager,
            onBack = { commandsJid = null }
        )
    } else {
        // The view model is requested only while isOwner is true. Because it is scoped to the
        // surrounding ViewModelStoreOwner, it survives recompositions.
        val roleModel = if (isOwner) {
            viewModel<AdminRolesViewModel>(factory = AdminRolesViewModelFactory(xmppManager))
        } else {
            null
        }
        // Keyed on isOwner, so when ownership flips to true after the probe, the selection resets
        // to tab 0 (roles). Non-owners get index 1, which falls through to the command list in the
        // when below.
        var selectedTab by remember(isOwner) { mutableStateOf(if (isOwner) 0 else 1) }
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.back)
                            )
                        }
                    }
                )
            }
        ) { padding ->
            if (userHasCommands == null && serverHasCommands == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (userHasCommands != true && serverHasCommands != true) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = stringResource(R.string.no_commands_discovered))
                }
            } else {
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                ) {
                    // Non-owners never see the tabs, and their selectedTab of 1 always reaches the
                    // else branch.
                    if (isOwner) {
                        TabRow(
                            selectedTabIndex = selectedTab,
                            tabs = {
                                Tab(
                                    selected = selectedTab == 0,
                                    onClick = { selectedTab = 0 },
                                    text = { Text(stringResource(R.string.tab_admin)) },
                                    icon = { Icon(Icons.Default.Person, contentDescription = null) }
                                )
                                Tab(
                                    selected = selectedTab == 1,
                                    onClick = { selectedTab = 1 },
                                    text = { Text(stringResource(R.string.tab_send)) },
                                    icon = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) }
                                )
                                Tab(
                                    selected = selectedTab == 2,
                                    onClick = { selectedTab = 2 },
                                    text = { Text(stringResource(R.string.tab_push)) },
                                    icon = { Icon(Icons.Default.Notifications, contentDescription = null) }
                                )
                                Tab(
                                    selected = selectedTab == 3,
                                    onClick = { selectedTab = 3 },
                                    text = { Text(stringResource(R.string.tab_recommended)) },
                                    icon = { Icon(Icons.Default.Star, contentDescription = null) }
                                )
                            }
                        )
                    }
                    when {
                        // roleModel is non-null whenever isOwner is true in this composition; let
                        // only narrows the type.
                        isOwner && selectedTab == 0 -> roleModel?.let { AdminRolesPanel(it) }
                        isOwner && selectedTab == 2 -> AdminPushPanel()
                        // Going back from the recommended-cards screen switches to tab 1, which
                        // shows the command list.
                        isOwner && selectedTab == 3 -> RecommendedCardsAdminScreen(
                            xmppManager = xmppManager,
                            serverJid = serverJid,
                            onBack = { selectedTab = 1 }
                        )
                        else -> {
                            // Only a confirmed true shows the row, so a null or false flag hides
                            // that target.
                            if (userHasCommands == true) {
                                ListItem(
                                    headlineContent = {
                                        Text(stringResource(R.string.admin_user_commands))
                                    },
                                    supportingContent = { Text(userJid) },
                                    leadingContent = {
                                        Icon(Icons.Default.Person, contentDescription = null)
                                    },
                                    modifier = Modifier.clickable { commandsJid = userJid }
                                )
                                HorizontalDivider()
                            }
                            if (serverHasCommands == true) {
                                ListItem(
                                    headlineContent = {
                                        Text(stringResource(R.string.admin_server_commands))
                                    },
                                    supportingContent = { Text(serverJid) },
                                    leadingContent = {
                                        Icon(Icons.Default.Settings, contentDescription = null)
                                    },
                                    modifier = Modifier.clickable { commandsJid = serverJid }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Form for sending one push campaign. On first composition it loads a status line describing the
 * server's push configuration. Title and body are required before sending, and the outcome text
 * from sendAdminPush is shown as a chip at the end of the list.
 */
@Composable
private fun AdminPushPanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so a single repository instance serves this panel's lifetime. The application
    // context is used so the repository does not hold the activity.
    val settingsRepository = remember { AppSettingsRepository(context.applicationContext) }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf("") }
    var audience by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once per entry into composition. first() takes only the current
    // settings snapshot, not later changes.
    LaunchedEffect(Unit) {
        val settings = settingsRepository.settingsFlow.first()
        val config = runCatching {
            AdminPushRepository.status(settings, probe = true)
        }.getOrNull()
        // The checks go from most to least complete. Example: ok and configured, but accessTokenOk
        // false, with errorCode null and error null, gives the "configured" text with "oauth" as
        // its reason.
        status = when {
            // A null config means the status call threw; it is reported with "network" as the
            // reason.
            config == null -> context.getString(R.string.admin_push_status_failed, "network")
            config.ok && config.configured && config.accessTokenOk ->
                context.getString(R.string.admin_push_status_ready, config.projectId, config.source)
            config.ok && config.configured ->
                context.getString(
                    R.string.admin_push_status_configured,
                    config.projectId,
                    config.source,
                    config.errorCode ?: config.error ?: "oauth"
                )
            // Reached when the call succeeded but the project is not configured. A blank projectId
            // is shown as "-".
            config.ok ->
                context.getString(
                    R.string.admin_push_status_missing,
                    config.projectId.ifBlank { "-" },
                    config.errorCode ?: "firebase_service_account_missing"
                )
            else -> context.getString(
                R.string.admin_push_status_failed,
                config.errorCode ?: config.error ?: "failed"
            )
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                text = stringResource(R.string.admin_push_title),
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.admin_push_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // The chip appears only after the status text is computed. Its empty onClick makes it
            // display-only.
            status?.let {
                Spacer(Modifier.height(8.dp))
                AssistChip(onClick = {}, label = { Text(it) })
            }
        }
        item {
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text(stringResource(R.string.admin_push_notification_title)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                label = { Text(stringResource(R.string.admin_push_notification_body)) },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                label = { Text(stringResource(R.string.admin_push_link)) },
                placeholder = { Text(stringResource(R.string.admin_push_link_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = audience,
                onValueChange = { audience = it },
                label = { Text(stringResource(R.string.admin_push_audience)) },
                placeholder = { Text(stringResource(R.string.admin_push_audience_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            OutlinedTextField(
                value = preview,
                onValueChange = { preview = it },
                label = { Text(stringResource(R.string.admin_push_preview)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The button is enabled only when title and body are non-blank and no send is in progress,
        // which blocks double submissions.
        item {
            Button(
                onClick = {
                    loading = true
                    result = null
                    scope.launch {
                        // sendAdminPush trims the fields, sends them as one campaign and sets the
                        // result text. The audience goes as the campaign's languages ("all" when
                        // blank); the campaign API has no preview or country field here.
                        val resultState = mutableStateOf("")
                        val loadingState = mutableStateOf(true)
                        sendAdminPush(
                            settingsRepository,
                            context,
                            mutableStateOf(title),
                            mutableStateOf(body),
                            mutableStateOf(audience.trim().ifBlank { "all" }),
                            mutableStateOf(""),
                            mutableStateOf(link),
                            resultState,
                            loadingState,
                        )
                        // The copy happens after sendAdminPush returns, so result and loading
                        // change only once the call has completed.
                        result = resultState.value
                        // loading takes whatever sendAdminPush left in loadingState. That state
                        // starts as true, so it stays true unless the call clears it.
                        loading = loadingState.value
                    }
                },
                enabled = !loading && title.isNotBlank() && body.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The spinner sits inside the button, ahead of its label, while a send is running.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(stringResource(R.string.admin_push_send))
            }
        }
        // The result gets its own lazy item only when non-null. It is set to null at the start of
        // each send, which hides the previous outcome.
        result?.let {
            item {
                AssistChip(onClick = {}, label = { Text(it) })
            }
        }
    }
}
