/*
 * Renders the settings area as one screen that switches between a category menu and one detail
 * section at a time, with the choice held in local Compose state. The top bar title, the back
 * arrow and the animated content all read that selection. Admin capabilities and blocked JIDs are
 * collected from the view model and handed only to the sections that use them. A coroutine watches
 * the view model's loaded flag and auto-save signature, then calls save once edits have settled.
 * MainMenu holds no state and only reports which section was tapped.
 */
package org.zentadex.talk24.ui.settings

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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import org.zentadex.talk24.ui.settings.components.CategoryItem
import org.zentadex.talk24.ui.settings.sections.AccountDeletionSection
import org.zentadex.talk24.ui.settings.sections.AppearanceDetail
import org.zentadex.talk24.ui.settings.sections.ChatDetail
import org.zentadex.talk24.ui.settings.sections.NetworkDetail
import org.zentadex.talk24.ui.settings.sections.NotificationsDetail
import org.zentadex.talk24.ui.settings.sections.PrivacyDetail
import org.zentadex.talk24.ui.settings.sections.SecurityDetail
import org.zentadex.talk24.ui.settings.sections.TrustedDevicesDetail

/**
 * Owns navigation between the menu and the detail sections. Everything that needs persisting goes
 * through viewModel; the three callbacks hand control back to the caller for leaving the screen,
 * opening About, and finishing account deletion.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onAboutClick: () -> Unit,
    onAccountDeleted: () -> Unit,
) {
    // Kept with remember, so the selection lasts only while this composable stays in composition
    // and starts at Main each time the screen is entered.
    var selectedSection by remember { mutableStateOf(SettingsSection.Main) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and
    // otherwise keeps the last value, so sections may briefly see stale capabilities after the app
    // returns to the foreground.
    val adminCapabilities by viewModel.adminCapabilities.collectAsStateWithLifecycle()
    val blockedJids by viewModel.blockedJids.collectAsStateWithLifecycle()

    // Auto-save once settings are loaded, skipping the initial snapshot
    LaunchedEffect(viewModel) {
        // snapshotFlow reruns this block whenever Compose snapshot state read inside it changes,
        // so the loaded flag and whatever autoSaveSignature reads are watched as one pair. The
        // filter blocks everything until loading finishes. drop(1) then discards the first loaded
        // pair, which only reflects the values just read, so loading alone never saves. Example:
        // the signature is A on load and is dropped; the user changes it to B and then C within
        // 450 ms; debounce passes only C, giving one save. Because the effect is keyed on
        // viewModel, leaving composition cancels any save still waiting in the debounce.
        snapshotFlow { viewModel.settingsLoaded to viewModel.autoSaveSignature() }
            .filter { (loaded, _) -> loaded }
            .drop(1)
            .distinctUntilChanged()
            .debounce(450)
            .collect {
                // Runs in the LaunchedEffect coroutine, once per settled change, never for the
                // initial loaded state.
                viewModel.save()
            }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (selectedSection) {
                            // This when has no else branch, so a new SettingsSection value needs a
                            // title branch here as well as a content branch further down.
                            SettingsSection.Main -> stringResource(org.zentadex.talk24.R.string.settings_title)
                            SettingsSection.Appearance -> stringResource(org.zentadex.talk24.R.string.appearance_tab)
                            SettingsSection.Chat -> stringResource(org.zentadex.talk24.R.string.history_settings_title)
                            SettingsSection.Privacy -> stringResource(org.zentadex.talk24.R.string.blocked_users_title)
                            SettingsSection.Network -> stringResource(org.zentadex.talk24.R.string.server_capabilities_title)
                            SettingsSection.Notifications -> stringResource(org.zentadex.talk24.R.string.notifications_enabled_label)
                            SettingsSection.Security -> stringResource(org.zentadex.talk24.R.string.security_perf_title)
                            SettingsSection.TrustedDevices -> stringResource(org.zentadex.talk24.R.string.trusted_devices_title)
                            SettingsSection.Account -> stringResource(org.zentadex.talk24.R.string.account_deletion_settings_title)
                        },
                        fontWeight = FontWeight.Black
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        if (selectedSection == SettingsSection.Main) onBack()
                        else selectedSection = SettingsSection.Main
                    }) {
                        // The click handler is one level deep: from Main it calls onBack to leave
                        // the screen, and from any detail section it returns to Main instead.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(org.zentadex.talk24.R.string.back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Background Gradient
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f),
                                MaterialTheme.colorScheme.surface
                            )
                        )
                    )
            )

            // Animates whenever selectedSection changes, and padding from the Scaffold keeps the
            // content below the transparent top bar.
            AnimatedContent(
                targetState = selectedSection,
                modifier = Modifier.padding(padding),
                transitionSpec = {
                    if (targetState == SettingsSection.Main) {
                        // Going back to Main, the menu enters from the left (offset minus full
                        // width) and the section leaves to the right. The else branch mirrors this
                        // for opening a section, so motion direction encodes depth.
                        slideInHorizontally { h -> -h } + fadeIn() togetherWith
                        slideOutHorizontally { h -> h } + fadeOut()
                    } else {
                        slideInHorizontally { h -> h } + fadeIn() togetherWith
                        slideOutHorizontally { h -> -h } + fadeOut()
                    }
                },
                label = "settings_nav"
            ) { section ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp)
                ) {
                    // Uses the lambda's section rather than selectedSection, because during a
                    // transition the outgoing and incoming contents are composed together and each
                    // must keep drawing its own section.
                    when (section) {
                        SettingsSection.Main -> MainMenu(
                            onSectionSelected = { selectedSection = it },
                            onAboutClick = onAboutClick
                        )
                        SettingsSection.Appearance -> AppearanceDetail(viewModel)
                        SettingsSection.Chat -> ChatDetail(viewModel)
                        // Privacy gets the lifecycle-collected blocked JIDs, so the list
                        // recomposes when the view model's flow emits.
                        SettingsSection.Privacy -> PrivacyDetail(viewModel, blockedJids)
                        SettingsSection.Network -> NetworkDetail(viewModel, adminCapabilities)
                        SettingsSection.Notifications -> NotificationsDetail(viewModel)
                        // Security receives only the carbonsSupported flag from the capabilities,
                        // while Network receives the whole object.
                        SettingsSection.Security -> SecurityDetail(viewModel, adminCapabilities.carbonsSupported)
                        SettingsSection.TrustedDevices -> TrustedDevicesDetail(viewModel)
                        // onAccountDeleted is passed through untouched, so navigating away after
                        // deletion is left to the caller of SettingsScreen.
                        SettingsSection.Account -> AccountDeletionSection(viewModel, onAccountDeleted = onAccountDeleted)
                    }
                    // Added after every section, menu included, so the last item can scroll 20 dp
                    // clear of the bottom edge.
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }
}

/**
 * Stateless menu: each item reports a SettingsSection through onSectionSelected, and the order
 * here is the on-screen order, independent of how SettingsSection is declared.
 */
@Composable
private fun MainMenu(
    onSectionSelected: (SettingsSection) -> Unit,
    onAboutClick: () -> Unit
) {
    // spacedBy adds 5 dp between every pair of children, Spacers included. The 5 dp top spacer
    // therefore sits 10 dp above the first item's top.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Spacer(Modifier.height(5.dp))

        // Category colours are fixed ARGB values, so they stay the same across light and dark
        // themes.
        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.appearance_tab),
            subtitle = stringResource(org.zentadex.talk24.R.string.appearance_desc),
            icon = Icons.Default.Palette,
            color = Color(0xFF673AB7),
            onClick = { onSectionSelected(SettingsSection.Appearance) }
        )

        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.history_settings_title),
            subtitle = stringResource(org.zentadex.talk24.R.string.history_settings_title),
            icon = Icons.Default.History,
            color = Color(0xFF009688),
            onClick = { onSectionSelected(SettingsSection.Chat) }
        )

        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.security_perf_title),
            subtitle = stringResource(org.zentadex.talk24.R.string.security_perf_title),
            icon = Icons.Default.Security,
            color = Color(0xFFE91E63),
            onClick = { onSectionSelected(SettingsSection.Security) }
        )

        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.trusted_devices_title),
            subtitle = stringResource(org.zentadex.talk24.R.string.trusted_devices_desc_short),
            icon = Icons.Default.Devices,
            color = Color(0xFF3F51B5),
            onClick = { onSectionSelected(SettingsSection.TrustedDevices) }
        )

        // Uses the theme's error colour instead of a fixed one, so this destructive entry follows
        // the active colour scheme.
        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.account_deletion_settings_title),
            subtitle = stringResource(org.zentadex.talk24.R.string.account_deletion_settings_desc),
            icon = Icons.Default.DeleteForever,
            color = MaterialTheme.colorScheme.error,
            onClick = { onSectionSelected(SettingsSection.Account) }
        )

        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.blocked_users_title),
            subtitle = stringResource(org.zentadex.talk24.R.string.privacy_settings_desc),
            icon = Icons.Default.PersonOff,
            color = Color(0xFF607D8B),
            onClick = { onSectionSelected(SettingsSection.Privacy) }
        )

        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.notifications_enabled_label),
            subtitle = stringResource(org.zentadex.talk24.R.string.notif_settings_desc),
            icon = Icons.Default.NotificationsActive,
            color = Color(0xFFFF9800),
            onClick = { onSectionSelected(SettingsSection.Notifications) }
        )

        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.server_capabilities_title),
            subtitle = stringResource(org.zentadex.talk24.R.string.network_settings_desc),
            icon = Icons.Default.Cloud,
            color = Color(0xFF2196F3),
            onClick = { onSectionSelected(SettingsSection.Network) }
        )
        
        // Together with the two surrounding 5 dp gaps this gives 26 dp between the Network item
        // and About, setting About apart from the sections.
        Spacer(Modifier.height(16.dp))

        // About is not a SettingsSection: its click calls onAboutClick directly and leaves
        // selectedSection unchanged.
        CategoryItem(
            title = stringResource(org.zentadex.talk24.R.string.about_title),
            subtitle = "",
            icon = Icons.Default.Info,
            color = MaterialTheme.colorScheme.primary,
            onClick = onAboutClick
        )
        
        // Plus the 5 dp gap before it, this gives 17 dp below About, followed by the 20 dp spacer
        // that SettingsScreen adds after every section.
        Spacer(Modifier.height(12.dp))
    }
}
