/*
 * Two Compose screens over the same store state: a profile tab and a full list of recharge
 * records. The profile screen collects StoreViewModel.state and the roster's authenticated JID
 * with lifecycle awareness, and reads other profile fields straight from RosterViewModel
 * properties. It then builds a LazyColumn of cards. Every navigation target is a caller-supplied
 * callback. The two dialogs are driven by local remembered flags and drawn after the Scaffold, so
 * they overlay the list. The records screen shows the same recharge history in full, with an empty
 * state when it has no entries.
 */
package org.zentadex.talk24.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.store.StoreViewModel

/**
 * Renders the profile tab. Each card's click either calls one of the navigation lambdas or flips a
 * local dialog flag, so the screen itself never navigates. Store data comes from the collected
 * state snapshot, which means a new state emission recomposes the whole column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyProfileScreen(
    rosterViewModel: RosterViewModel,
    storeViewModel: StoreViewModel,
    onOpenProfileEdit: () -> Unit,
    onOpenBag: () -> Unit,
    onOpenStore: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenRechargeAgency: () -> Unit,
    onOpenImportantRecords: () -> Unit,
    onOpenPrestigeLevel: () -> Unit,
) {
    val storeState by storeViewModel.state.collectAsStateWithLifecycle()
    val authenticatedUserJid by rosterViewModel.authenticatedUserJid.collectAsStateWithLifecycle()
    // Takes the local part of the JID before any resource, so "name@server/device" becomes "name".
    // A JID without "@" is kept whole up to any "/". A null JID gives an empty string.
    val userName = authenticatedUserJid?.substringBefore("@")?.substringBefore("/").orEmpty()
    val rechargeAgency = storeState.rechargeAgency
    // Both flags use remember rather than rememberSaveable, so an open dialog closes after a
    // configuration change recreates the composition.
    var showChangePasswordDialog by remember { mutableStateOf(false) }
    var showProfileQrDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.shell_tab_you)) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                // The nickname falls back to the JID-derived user name when it is empty or
                // whitespace only, so the header never shows a blank title.
                ProfileHeroCard(
                    avatarUri = rosterViewModel.myAvatar,
                    nickname = rosterViewModel.myNickname.ifBlank { userName },
                    userName = userName,
                    bio = rosterViewModel.myBio,
                    gender = rosterViewModel.profileGender,
                    birthDay = rosterViewModel.profileBirthDay,
                    birthMonth = rosterViewModel.profileBirthMonth,
                    birthYear = rosterViewModel.profileBirthYear,
                    onEdit = onOpenProfileEdit,
                    onShowQrCode = { showProfileQrDialog = true },
                )
            }
            item {
                LevelPrestigeCard(
                    status = storeState.levelStatus,
                    onClick = onOpenPrestigeLevel,
                )
            }
            item {
                // Converts to epoch seconds because expiresAt is compared in seconds below. An
                // expiresAt of 0 also counts the subscription. For example, an inactive entry with
                // expiresAt 0 is counted, while one with expiresAt 100 when now is 200 is not.
                val nowSeconds = System.currentTimeMillis() / 1000L
                // A subscription counts unless it is inactive and its expiry time has passed
                val quickSubscriptionCount = storeState.subscriptions.count { subscription ->
                    subscription.active || subscription.expiresAt == 0L || subscription.expiresAt > nowSeconds
                }.let { activeCount ->
                    if (storeState.isLoading && storeState.subscriptions.isEmpty()) {
                        // While a load is running and no subscriptions have arrived yet, the
                        // cached count is shown so the card does not briefly drop to zero. If
                        // there is no cached value, the computed count is used, which is 0 at that
                        // point.
                        storeState.cachedActiveSubscriptions ?: activeCount
                    } else {
                        // Once loading ends, or the list is non-empty, the live count wins over
                        // the cache.
                        activeCount
                    }
                }
                // Each of the three cards takes weight 1f, so the row is split into equal thirds.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The wallet card and the bag card both call onOpenBag, so they lead to the
                    // same destination.
                    QuickActionCard(
                        modifier = Modifier.weight(1f),
                        title = stringResource(R.string.store_wallet_title),
                        value = stringResource(R.string.store_wallet_balance, storeState.walletBalance),
                        icon = Icons.Default.AccountBalanceWallet,
                        tint = Color(0xFF059669),
                        onClick = onOpenBag,
                    )
                    QuickActionCard(
                        modifier = Modifier.weight(1f),
                        title = stringResource(R.string.bag_title),
                        value = stringResource(R.string.my_profile_subscriptions_count, quickSubscriptionCount),
                        icon = Icons.Default.ShoppingBag,
                        tint = Color(0xFF0EA5E9),
                        onClick = onOpenBag,
                    )
                    QuickActionCard(
                        modifier = Modifier.weight(1f),
                        title = stringResource(R.string.store_title),
                        value = stringResource(R.string.my_profile_store_hint),
                        icon = Icons.Default.Storefront,
                        tint = Color(0xFFF97316),
                        onClick = onOpenStore,
                    )
                }
            }
            // The agency summary appears only when the user has an agency and it is active.
            // Otherwise, including when the agency is inactive, the user-side card lists public
            // agents instead.
            if (rechargeAgency != null && rechargeAgency.isActive) {
                item {
                    AgencySummaryCard(
                        code = rechargeAgency.code,
                        balance = rechargeAgency.balance,
                        status = rechargeAgency.status,
                        onClick = onOpenRechargeAgency,
                    )
                }
            } else {
                item {
                    RechargeUserCard(
                        agents = storeState.publicRechargeAgents,
                        onViewAgents = onOpenStore,
                        onSubmitRequest = storeViewModel::requestRechargeFromAgent,
                    )
                }
            }
            // The password action only sets the local flag. The dialog itself is composed below,
            // outside the LazyColumn.
            item {
                SectionHeader(title = stringResource(R.string.my_profile_quick_settings))
                SettingsListCard(
                    actions = listOf(
                        SettingsAction(
                            title = stringResource(R.string.change_password_title),
                            icon = Icons.Default.Lock,
                            onClick = { showChangePasswordDialog = true },
                        ),
                        SettingsAction(
                            title = stringResource(R.string.settings_title),
                            icon = Icons.Default.Settings,
                            onClick = onOpenSettings,
                        ),
                        SettingsAction(
                            title = stringResource(R.string.about_title),
                            icon = Icons.Default.Info,
                            onClick = onOpenAbout,
                        ),
                    ),
                )
            }
            item {
                SectionHeader(
                    title = stringResource(R.string.my_profile_important_records),
                    actionLabel = stringResource(R.string.my_profile_view_records),
                    onActionClick = onOpenImportantRecords,
                )
            }
            // Previews the first four history entries in list order. A shorter list is shown
            // whole, and the complete list lives on ImportantRecordsScreen.
            val preview = storeState.rechargeHistory.take(4)
            if (preview.isNotEmpty()) {
                // LazyColumn keys must be unique within the list, so each operationId is expected
                // to appear once in the history.
                items(preview, key = { it.operationId }) { entry ->
                    RechargeRecordRow(entry = entry)
                }
            }
        }
    }

    // Dismissing clears the view model's message before hiding the dialog, so reopening it does
    // not show a result from an earlier attempt. The dialog's confirm action goes straight to
    // changePassword.
    if (showChangePasswordDialog) {
        MyProfileChangePasswordDialog(
            message = rosterViewModel.passwordChangeMessage,
            onConfirm = rosterViewModel::changePassword,
            onDismiss = {
                rosterViewModel.clearPasswordChangeMessage()
                showChangePasswordDialog = false
            },
        )
    }

    // The QR dialog needs a JID to encode. If the flag is set while the JID is null, nothing is
    // drawn and the flag stays true, so the dialog appears once a JID is emitted.
    if (showProfileQrDialog) {
        authenticatedUserJid?.let { jid ->
            MyProfileQrDialog(
                jid = jid,
                displayName = rosterViewModel.myNickname.ifBlank { userName },
                avatarUri = rosterViewModel.myAvatar,
                onDismiss = { showProfileQrDialog = false },
            )
        }
    }
}

/**
 * Shows the full recharge history from the store state, with a back button that calls onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportantRecordsScreen(
    storeViewModel: StoreViewModel,
    onBack: () -> Unit,
) {
    val storeState by storeViewModel.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.records_screen_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.close),
                        )
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty placeholder is shown whenever the history list is empty, with no separate
            // loading state.
            if (storeState.rechargeHistory.isEmpty()) {
                item {
                    EmptyBagState(
                        title = stringResource(R.string.profile_records_empty_title),
                        body = stringResource(R.string.records_empty_body),
                    )
                }
            } else {
                // Uses the same row composable as the profile preview, keyed by operationId so
                // rows keep their identity when the list changes.
                items(storeState.rechargeHistory, key = { it.operationId }) { record ->
                    RechargeRecordRow(entry = record)
                }
            }
        }
    }
}
