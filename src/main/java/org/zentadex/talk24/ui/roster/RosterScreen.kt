/*
 * Shows the signed-in user's main screen: a top bar with search, a request badge and an overflow
 * menu, a three-page pager for contacts, rooms and open chats, and a set of modal dialogs. Lists
 * come from RosterViewModel flows collected as Compose state. Edits to the add-contact and
 * join-room fields are written straight back into the view model. Screen-local flags choose which
 * dialog or overlay is drawn. The camera permission flow, the QR scanner and the add-contact
 * dialog pass control to each other through those flags, so a scanned address comes back into the
 * add-contact form.
 */
package org.zentadex.talk24.ui.roster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.components.QrScannerView
import org.zentadex.talk24.ui.components.Talk24AppBarTitle
import org.zentadex.talk24.ui.roster.components.ConnectionStatusBanner
import org.zentadex.talk24.ui.roster.dialogs.AddContactDialog
import org.zentadex.talk24.ui.roster.dialogs.ContactRequestsDialog
import org.zentadex.talk24.ui.roster.dialogs.JoinRoomDialog
import org.zentadex.talk24.ui.roster.dialogs.LanguageSelectionDialog
import org.zentadex.talk24.ui.roster.dialogs.WhoIsInRoomDialog
import org.zentadex.talk24.ui.roster.tabs.ContactsTab
import org.zentadex.talk24.ui.roster.tabs.OpenChatsTab
import org.zentadex.talk24.ui.roster.tabs.RoomsTab
import org.zentadex.talk24.ui.roster.tabs.SearchResultsList
import org.zentadex.talk24.util.toUsername

/**
 * initialTab picks the starting pager page (0 contacts, 1 rooms, 2 open chats), and showTabs hides
 * the tab row and turns off swiping. The onChatClick callback receives a JID, whether it is a
 * group chat, and an optional message id. Contacts and room joins pass null, and search results
 * pass the hit's id.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun RosterScreen(
    viewModel: RosterViewModel,
    initialTab: Int = 0,
    showTabs: Boolean = true,
    onLogout: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    onChatClick: (String, Boolean, Long?) -> Unit,
    onContactDetails: (String) -> Unit,
    onRoomProfile: (String, String) -> Unit,
    onLanguageSet: (String) -> Unit,
    onOpenStore: () -> Unit,
    onOpenAdminTools: () -> Unit,
    onSwitchAccount: () -> Unit,
    onOpenMail: () -> Unit,
    onOpenCallLog: () -> Unit,
    onStartVoiceCall: (String) -> Unit,
) {
    // pageCount is a lambda returning 3, and every index check below (0..2, the when branches, the
    // FAB logic) assumes exactly these three pages.
    val pagerState = rememberPagerState(initialPage = initialTab, pageCount = { 3 })
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // recomposes on each new value, so these locals always show the latest flow emission.
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    val joinedRooms by viewModel.joinedRooms.collectAsStateWithLifecycle()
    val savedRooms by viewModel.savedRooms.collectAsStateWithLifecycle()
    val discoveredRooms by viewModel.discoveredRooms.collectAsStateWithLifecycle()
    val openChats by viewModel.openChats.collectAsStateWithLifecycle()
    // recommendedCards is read as a plain property rather than collected, so recomposition follows
    // only if the view model exposes it as Compose state.
    val recommendedCards = viewModel.recommendedCards
    val pinnedJids by viewModel.pinnedJids.collectAsStateWithLifecycle()
    val subscriptionRequests by viewModel.subscriptionRequests.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    // This coroutine scope is tied to this composition and is used to launch pager scroll
    // animations from click handlers, which are not suspend contexts.
    val scope = rememberCoroutineScope()
    // context is only used by the exit menu item to reach the hosting Activity.
    val context = LocalContext.current
    
    // Jump pager if initialTab changes
    LaunchedEffect(initialTab) {
        // Values outside 0..2 are ignored, and no scroll happens when the pager already shows the
        // page. scrollToPage jumps without animation, unlike the tab clicks.
        if (initialTab in 0..2 && pagerState.currentPage != initialTab) {
            pagerState.scrollToPage(initialTab)
        }
    }
    
    // These flags are held with remember, so they live only while RosterScreen stays in
    // composition, and each one gates one dialog or overlay drawn at the end of the Scaffold
    // content.
    var showAddDialog by remember { mutableStateOf(false) }
    var showJoinDialog by remember { mutableStateOf(false) }
    var showLanguageDialog by remember { mutableStateOf(false) }
    // A non-null room opens WhoIsInRoomDialog for it, and setting it back to null closes the
    // dialog.
    var selectedRoom by remember { mutableStateOf<org.zentadex.talk24.model.DiscoveredRoom?>(null) }
    
    var showMenu by remember { mutableStateOf(false) }
    
    var showQrScanner by remember { mutableStateOf(false) }
    // searchQuery is shared by the global message search and the per-page list filters below, and
    // closing search resets it to empty.
    var searchQuery by remember { mutableStateOf("") }
    var isSearching by remember { mutableStateOf(false) }
    var showContactRequests by remember { mutableStateOf(false) }
    // Sub-tab selected inside the rooms page
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    
    // The camera permission state drives the QR scanner path from the add-contact dialog.
    val cameraPermissionState = rememberPermissionState(android.Manifest.permission.CAMERA)
    // openScannerRequested records that the user asked for the scanner before permission was
    // granted, so the effect below can open it once the grant arrives.
    var openScannerRequested by remember { mutableStateOf(false) }
    
    // Handle permission results and auto-open scanner if requested
    val cameraGranted = cameraPermissionState.status.isGranted
    // The effect is keyed on the granted flag, so it reruns when permission changes, for example
    // false to true after the system prompt. If the request is denied, openScannerRequested stays
    // true until a later grant consumes it.
    LaunchedEffect(cameraGranted) {
        if (cameraPermissionState.status.isGranted && openScannerRequested) {
            showAddDialog = false
            showQrScanner = true
            openScannerRequested = false
        }
    }

    // The Scaffold lays out the top bar, the floating buttons and the content column. The dialogs
    // are declared after the content column inside the same content lambda, so they compose on top
    // of it.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { 
                        if (isSearching) {
                            // While searching, the title slot holds a borderless text field. Each
                            // keystroke updates searchQuery and starts viewModel.searchMessages
                            // with the new text.
                            TextField(
                                value = searchQuery,
                                onValueChange = { 
                                    searchQuery = it 
                                    viewModel.searchMessages(it) // Trigger global search
                                },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = ComposableSingletonsRosterScreenKt.getSearchHint(),
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent,
                                ),
                                singleLine = true
                            )
                        } else {
                            // When search is off, the normal app title is shown.
                            Talk24AppBarTitle()
                        }
                    },
                    actions = {
                        IconButton(onClick = { 
                            isSearching = !isSearching
                            if (!isSearching) {
                                // Closing search clears the query and calls searchMessages with an
                                // empty string, so stale results are not shown the next time
                                // search opens.
                                searchQuery = ""
                                viewModel.searchMessages("") // Reset search
                            }
                        }) {
                            // The same button toggles search, and its icon shows Close while
                            // searching and Search otherwise.
                            Icon(if (isSearching) Icons.Default.Close else Icons.Default.Search, contentDescription = null)
                        }
                        // Pending subscription requests badge
                        if (subscriptionRequests.isNotEmpty()) {
                            // The badge appears only when requests are pending and shows their
                            // count, for example 3 requests shows "3".
                            BadgedBox(
                                badge = {
                                    Badge { Text("${subscriptionRequests.size}") }
                                },
                                modifier = Modifier.padding(horizontal = 8.dp)
                            ) {
                                // Tapping the badge opens ContactRequestsDialog, which lists the
                                // same subscriptionRequests.
                                IconButton(onClick = { showContactRequests = true }) {
                                    Icon(
                                        Icons.Default.Stars,
                                        contentDescription = ""
                                    )
                                }
                            }
                        }
                        IconButton(onClick = { showMenu = true }) {
                            // The overflow button only opens the menu, and every menu item sets
                            // showMenu back to false before acting.
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false },
                            modifier = Modifier
                                .width(220.dp)
                                .background(
                                    Brush.verticalGradient(
                                        colors = listOf(
                                            MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.98f)
                                        )
                                    ),
                                    shape = RoundedCornerShape(24.dp)
                                )
                                .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(24.dp))
                        ) {
                            // Box stacks children in declaration order, so the two faint icons are
                            // drawn first and the menu Column, declared last, sits above them.
                            Box {
                                // Faint decorative icons behind the menu items
                                Icon(
                                    Icons.Default.ChatBubble,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(20.dp, (-10).dp)
                                        .size(100.dp)
                                        .graphicsLayer {
                                            // The icons' transparency and rotation are applied in
                                            // graphicsLayer, so only their drawing changes and
                                            // their layout size stays 100dp and 80dp.
                                            alpha = 0.05f
                                            rotationZ = -15f
                                        },
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Icon(
                                    Icons.Default.Stars,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.BottomStart)
                                        .offset((-10).dp, 20.dp)
                                        .size(80.dp)
                                        .graphicsLayer {
                                            // This icon uses a slightly lower alpha and the
                                            // opposite rotation to the top icon.
                                            alpha = 0.04f
                                            rotationZ = 15f
                                        },
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                // Each item closes the menu first and then calls its callback or
                                // opens a dialog, so the menu is not left open behind a new
                                // screen.
                                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                                    // The profile item hands navigation to onOpenProfile.
                                    DropdownMenuItem(
                                        text = ComposableSingletonsRosterScreenKt.getProfileTitle(),
                                        onClick = {
                                            showMenu = false
                                            onOpenProfile()
                                        },
                                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }
                                    )
                                    // The shopping-cart item calls onOpenStore.
                                    DropdownMenuItem(
                                        text = ComposableSingletonsRosterScreenKt.getBagTitle(),
                                        onClick = {
                                            showMenu = false
                                            onOpenStore()
                                        },
                                        leadingIcon = { Icon(Icons.Default.ShoppingCart, contentDescription = null) }
                                    )
                                    // The mail item calls onOpenMail.
                                    DropdownMenuItem(
                                        text = ComposableSingletonsRosterScreenKt.getMailTitle(),
                                        onClick = {
                                            showMenu = false
                                            onOpenMail()
                                        },
                                        leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) }
                                    )
                                    // The admin item is composed only when the view model reports
                                    // admin permissions, so it is absent rather than disabled for
                                    // other users.
                                    if (viewModel.hasAdminPermissions) {
                                        DropdownMenuItem(
                                            text = ComposableSingletonsRosterScreenKt.getAccountServerManagementTitle(),
                                            onClick = {
                                                showMenu = false
                                                onOpenAdminTools()
                                            },
                                            leadingIcon = { Icon(Icons.Default.Build, contentDescription = null) }
                                        )
                                    }
                                    // The settings item calls onOpenSettings.
                                    DropdownMenuItem(
                                        text = ComposableSingletonsRosterScreenKt.getSettingsTitle(),
                                        onClick = {
                                            showMenu = false
                                            onOpenSettings()
                                        },
                                        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) }
                                    )
                                    // The language item opens LanguageSelectionDialog in this
                                    // screen instead of navigating away.
                                    DropdownMenuItem(
                                        text = ComposableSingletonsRosterScreenKt.getSelectLanguageTitle(),
                                        onClick = {
                                            showMenu = false
                                            showLanguageDialog = true
                                        },
                                        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) }
                                    )
                                    // The divider separates the navigation items from the account
                                    // and exit actions.
                                    androidx.compose.material3.HorizontalDivider(
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                                    )
                                    // With an Authenticated connection state the menu offers
                                    // logout, and in any other state, including connecting or
                                    // disconnected, it offers switching account instead.
                                    if (connectionState is XmppManager.ConnectionState.Authenticated) {
                                        DropdownMenuItem(
                                            text = ComposableSingletonsRosterScreenKt.getLogoutButtonText(),
                                            onClick = {
                                                showMenu = false
                                                onLogout()
                                            },
                                            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) }
                                        )
                                    } else {
                                        DropdownMenuItem(
                                            text = ComposableSingletonsRosterScreenKt.getSwitchAccountButtonText(),
                                            onClick = {
                                                showMenu = false
                                                onSwitchAccount()
                                            },
                                            leadingIcon = { Icon(Icons.Default.AccountCircle, contentDescription = null) }
                                        )
                                    }
                                    // finishAffinity closes this Activity and those below it in
                                    // the task with the same affinity. The safe cast means nothing
                                    // happens if the context is not an Activity.
                                    DropdownMenuItem(
                                        text = ComposableSingletonsRosterScreenKt.getExitAppButtonText(),
                                        onClick = {
                                            showMenu = false
                                            (context as? android.app.Activity)?.finishAffinity()
                                        },
                                        leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) }
                                    )
                                }
                            }
                        }
                    }
                )
                // When showTabs is false no tab row is drawn, and the pager below also disables
                // swiping, so the page can only change through initialTab or the open-chats add
                // button.
                if (showTabs) {
                    // selectedTabIndex follows pagerState.currentPage, so the indicator updates
                    // when the user swipes as well as when a tab is tapped.
                    TabRow(selectedTabIndex = pagerState.currentPage) {
                        // Each tab animates the pager to its own index from a coroutine in the
                        // remembered scope.
                        Tab(
                            selected = pagerState.currentPage == 0,
                            onClick = { scope.launch { pagerState.animateScrollToPage(0) } },
                            text = ComposableSingletonsRosterScreenKt.getContactsTabText()
                        )
                        Tab(
                            selected = pagerState.currentPage == 1,
                            onClick = { scope.launch { pagerState.animateScrollToPage(1) } },
                            text = ComposableSingletonsRosterScreenKt.getRoomsTabText()
                        )
                        Tab(
                            selected = pagerState.currentPage == 2,
                            onClick = { scope.launch { pagerState.animateScrollToPage(2) } },
                            text = ComposableSingletonsRosterScreenKt.getOpenChatsTabText()
                        )
                    }
                }
            }
        },
        floatingActionButton = {
            if (!isSearching) {
                // No floating buttons are shown during search, and the visible set depends on the
                // current page and on the rooms sub-tab.
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The refresh button appears only on the rooms page (1) while the rooms
                    // sub-tab at index 2 is selected.
                    if (pagerState.currentPage == 1 && selectedTabIndex == 2) {
                        SmallFloatingActionButton(
                            onClick = { viewModel.refreshDiscoverRooms() },
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                        ) {
                            // While the view model reports a refresh in progress, a small spinner
                            // replaces the refresh icon inside the same button.
                            if (viewModel.isRefreshingRooms) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.refresh_rooms_cd))
                            }
                        }
                    }
                    // On the open-chats page the column shows a call-log button and an add button,
                    // and the add button scrolls to the contacts page rather than opening a
                    // dialog.
                    if (pagerState.currentPage == 2) {
                        SmallFloatingActionButton(
                            onClick = onOpenCallLog,
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                        ) {
                            Icon(Icons.Default.Call, contentDescription = null)
                        }
                        // This add button reuses the pager scope to animate to page 0.
                        FloatingActionButton(
                            onClick = { scope.launch { pagerState.animateScrollToPage(0) } },
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        ) {
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                    } else {
                        // On pages 0 and 1 the add button opens the add-contact dialog on contacts
                        // and the join-room dialog on rooms.
                        FloatingActionButton(
                            onClick = {
                                if (pagerState.currentPage == 0) {
                                    showAddDialog = true
                                } else {
                                    showJoinDialog = true
                                }
                            }
                        ) {
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                    }
                }
            }
        }
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding)) {
            // The connection banner is placed above both the search results and the pager, so it
            // stays visible in either mode.
            ConnectionStatusBanner(connectionState)
            // Search mode replaces the whole pager with global message results, and tapping a hit
            // opens its chat with the hit's message id as the third argument.
            if (isSearching) {
                SearchResultsList(
                    results = viewModel.globalSearchResults,
                    isLoading = viewModel.isSearchingMessages,
                    onChatClick = { message -> 
                        onChatClick(message.contactJid, message.isGroupChat, message.id)
                    }
                )
            } else {
                // Swiping follows showTabs, and page content is chosen by index in the when below.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    userScrollEnabled = showTabs
                ) { page ->
                    when (page) {
                        0 -> {
                            // Contacts match on JID text or display name, ignoring case, and a
                            // null name never matches. An empty query matches everything, because
                            // contains("") is true.
                            val filtered = contacts.filter { 
                                it.jid.toString().contains(searchQuery, ignoreCase = true) || 
                                (it.name?.contains(searchQuery, ignoreCase = true) ?: false) 
                            }
                            ContactsTab(
                                contacts = filtered,
                                onDetails = { onContactDetails(it) },
                                onChatClick = { onChatClick(it, false, null) },
                                onRemove = { viewModel.removeContact(it) }
                            )
                        }
                        1 -> {
                            // Joined rooms are plain strings, so only their text is matched
                            // against the query.
                            val filteredJoined = joinedRooms.filter {
                                it.contains(searchQuery, ignoreCase = true)
                            }
                            // Saved and discovered rooms use the same rule as contacts: JID or
                            // optional name, ignoring case.
                            val filteredSaved = savedRooms.filter {
                                it.roomJid.contains(searchQuery, ignoreCase = true) ||
                                (it.roomName?.contains(searchQuery, ignoreCase = true) ?: false)
                            }
                            val filteredDiscovered = discoveredRooms.filter {
                                it.roomJid.contains(searchQuery, ignoreCase = true) ||
                                (it.roomName?.contains(searchQuery, ignoreCase = true) ?: false)
                            }
                            // RoomsTab is called with positional arguments, so their order must
                            // match its parameter list, including the sub-tab index and its setter
                            // that feed the FAB logic above.
                            RoomsTab(
                                viewModel,
                                selectedTabIndex,
                                { selectedTabIndex = it },
                                recommendedCards,
                                filteredJoined,
                                filteredSaved,
                                filteredDiscovered,
                                viewModel.roomJoinError,
                                onChatClick,
                                onRoomProfile,
                                { room ->
                                    selectedRoom = room
                                    // Picking a room sets selectedRoom and starts the occupant
                                    // fetch together. The dialog then reads the result from
                                    // roomOccupantsMap and shows an empty list until it arrives.
                                    viewModel.fetchRoomOccupants(room.roomJid)
                                }
                            )
                        }
                        // Open chats are filtered only by contact JID, and pinned JIDs are passed
                        // separately so OpenChatsTab can mark them.
                        2 -> OpenChatsTab(
                            viewModel,
                            openChats.filter { it.contactJid.contains(searchQuery, ignoreCase = true) },
                            pinnedJids,
                            onChatClick,
                            onContactDetails,
                            onRoomProfile,
                            onStartVoiceCall
                        )
                    }
                }
            }
        }

        // The add-contact fields are bound to the view model's newContactJid and newContactName,
        // so the typed values survive the round trip through the QR scanner.
        if (showAddDialog) {
            AddContactDialog(
                viewModel.newContactJid,
                { viewModel.newContactJid = it },
                viewModel.newContactName,
                { viewModel.newContactName = it },
                { showAddDialog = false },
                {
                    // With camera permission already granted, the scanner replaces the dialog at
                    // once.
                    if (cameraPermissionState.status.isGranted) {
                        showAddDialog = false
                        showQrScanner = true
                    } else {
                        // The flag is set before the request so the permission effect above can
                        // open the scanner once the grant arrives.
                        openScannerRequested = true
                        cameraPermissionState.launchPermissionRequest()
                    }
                },
                {
                    // After addContact is called the dialog closes. The fields are left in the
                    // view model, and the dialog shows whatever they then hold.
                    viewModel.addContact()
                    showAddDialog = false
                }
            )
        }

        if (showQrScanner) {
            // The first callback receives the scanned text. An xmpp: URI keeps only the part
            // between the scheme and the first '?', and any other text is used unchanged as the
            // JID.
            QrScannerView(
                { result ->
                    viewModel.newContactJid = if (result.startsWith("xmpp:")) result.substringAfter("xmpp:").substringBefore('?') else result
                    // After a scan the scanner closes and the add-contact dialog reopens with the
                    // JID filled in, and cancelling the scanner does not reopen the dialog.
                    showQrScanner = false
                    showAddDialog = true
                },
                { showQrScanner = false }
            )
        }

        // The join dialog opens from the local flag or from the view model's
        // showJoinDialogRequested, so other code can ask for it through the view model.
        if (showJoinDialog || viewModel.showJoinDialogRequested) {
            // Fall back to the default MUC nickname while none has been entered
            val nickname = if (viewModel.newRoomNickname.isBlank() && viewModel.defaultMucNickname.isNotBlank()) {
                // The default MUC nickname is shown only while the typed nickname is blank and a
                // default exists, and typing writes to newRoomNickname, which then takes over.
                viewModel.defaultMucNickname
            } else {
                viewModel.newRoomNickname
            }
            // Both the dismiss and confirm callbacks clear both flags, because if only one were
            // cleared the other would keep the dialog open.
            JoinRoomDialog(
                viewModel.newRoomJid,
                { viewModel.newRoomJid = it },
                nickname,
                { viewModel.newRoomNickname = it },
                viewModel.newRoomPassword,
                { viewModel.newRoomPassword = it },
                {
                    showJoinDialog = false
                    viewModel.showJoinDialogRequested = false
                },
                {
                    // joinRoom gets a callback that opens the room as a group chat with the joined
                    // JID. The dialog flags are cleared right after the call returns.
                    viewModel.joinRoom { roomJid -> onChatClick(roomJid, true, null) }
                    showJoinDialog = false
                    viewModel.showJoinDialogRequested = false
                },
                viewModel.isJoiningRoom
            )
        }

        // If the room has no name, the dialog title falls back to the username part of its JID.
        selectedRoom?.let { room ->
            WhoIsInRoomDialog(
                room.roomName ?: room.roomJid.toUsername(),
                viewModel.roomOccupantsMap[room.roomJid] ?: emptyList(),
                viewModel.isFetchingOccupants,
                { selectedRoom = null }
            )
        }

        // Accept and reject go straight to the view model, and the dialog stays open until its
        // dismiss callback runs.
        if (showContactRequests) {
            ContactRequestsDialog(
                subscriptionRequests,
                { viewModel.acceptSubscription(it) },
                { viewModel.rejectSubscription(it) },
                { showContactRequests = false }
            )
        }

        // A chosen language is passed to onLanguageSet, and then the dialog closes.
        if (showLanguageDialog) {
            LanguageSelectionDialog(
                {
                    onLanguageSet(it)
                    showLanguageDialog = false
                },
                { showLanguageDialog = false }
            )
        }
    }
}
