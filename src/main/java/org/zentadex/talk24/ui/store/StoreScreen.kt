/*
 * Renders the store as a tab-switched list of products read from the StoreViewModel state, and
 * routes each purchase tap to a confirmation dialog chosen by product type. Each recomposition
 * splits the products by their type string into per-tab lists. The selected tab shows a header,
 * then either an empty card or product cards. Tapping purchase only stores the product in one of
 * eight remembered slots; after the Scaffold, the matching dialog is composed while its slot is
 * non-null. Confirming clears the slot before calling the view model's buy method, and dismissing
 * only clears it.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ElevatedAssistChip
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityRegistry
import org.zentadex.talk24.ui.entertainment.core.EntertainmentRoomGamePurchaseFlow

/**
 * TopAppBar is marked experimental in Material 3, so the opt-in is needed for it to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreScreen(viewModel: StoreViewModel, onBack: () -> Unit, tabKey: String = "entry") {
    // Reading `state` here subscribes the whole screen, so any new state from the view model
    // recomposes the lists and dialogs; collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Each nullable slot below holds the product whose purchase dialog is open, and null means
    // closed. roomFeatureProduct is shared by room features, audio stages and games, which are
    // told apart by product type only when the dialog is confirmed.
    var entryMessageProduct by remember { mutableStateOf<StoreProduct?>(null) }
    var roomRentalProduct by remember { mutableStateOf<StoreProduct?>(null) }
    var auditProduct by remember { mutableStateOf<StoreProduct?>(null) }
    var roomFeatureProduct by remember { mutableStateOf<StoreProduct?>(null) }
    var emailProduct by remember { mutableStateOf<StoreProduct?>(null) }
    var anonymousProduct by remember { mutableStateOf<StoreProduct?>(null) }
    var adRoomProduct by remember { mutableStateOf<StoreProduct?>(null) }
    var channelProduct by remember { mutableStateOf<StoreProduct?>(null) }
    // Keyed on tabKey, so a new tabKey throws away the user's selection and recomputes it from the
    // key. A recomposition with the same key keeps the selection. It uses remember, not
    // rememberSaveable.
    var tab by remember(tabKey) { mutableStateOf(StoreTab.fromKey(tabKey)) }
    // Takes only the language of the first configured locale, so a region variant such as "ar-EG"
    // yields "ar"; the result becomes the default language offered in the channel dialog.
    val rawLanguage = LocalConfiguration.current.locales[0].language
    // Falls back to English for any other locale.
    val channelLanguage = when (rawLanguage.lowercase()) {
        "de" -> "de"
        "ar" -> "ar"
        else -> "en"
    }

    // Products are grouped by exact type strings. A product whose type matches none of these
    // filters, nor the registry's game types, shows in no tab but is still counted in the hero
    // card's total.
    val entryMessages = state.products.filter { it.type == "entry_message" }
    // Public and private rooms share the Rooms tab and the same rental dialog.
    val rooms = state.products.filter {
        it.type == "room_public" || it.type == "room_private"
    }
    val audits = state.products.filter { it.type == "room_audit" }
    // These three feature types are listed in the Audit tab's second section, and their count is
    // added to the Audit tab's badge.
    val roomFeatures = state.products.filter {
        it.type == "room_device_ban" ||
            it.type == "room_visitors" ||
            it.type == "room_poll"
    }
    // Game products are chosen by the registry's set of purchasable types rather than by fixed
    // strings, so adding a type to that set adds it here and to the Games count.
    val games = state.products.filter {
        EntertainmentActivityRegistry.purchasableRoomGameProductTypes.contains(it.type)
    }
    val audioStages = state.products.filter { it.type == "room_audio_stage" }
    val emails = state.products.filter { it.type == "email_monthly" }
    val anonymous = state.products.filter { it.type == "anonymous_chat" }
    // Silver and gold ads share one tab and one dialog, which receives the product and so its
    // type.
    val ads = state.products.filter {
        it.type == "ad_silver" || it.type == "ad_gold"
    }
    val mixChannels = state.products.filter { it.type == "mix_channel" }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.store_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = {
                    IconButton(onClick = viewModel::refresh) { Icon(Icons.Filled.Refresh, null) }
                },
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
            // The hero card gets the size of the full product list, not the sum of the tab counts.
            item {
                StoreHeroCard(
                    state.walletBalance,
                    state.isLoading,
                    state.products.size,
                )
            }

            // The elvis fallback only satisfies the compiler, which cannot smart-cast through the
            // delegated `state` after the null check.
            if (state.error != null) {
                item { StoreErrorCard(state.error ?: "", state.errorContext) }
            }

            // Only the exact notice "purchase_ok" shows the chip; any other non-null notice
            // renders nothing here. Tapping the chip calls clearMessage.
            if (state.notice == "purchase_ok") {
                item {
                    ElevatedAssistChip(
                        onClick = viewModel::clearMessage,
                        label = { Text(stringResource(R.string.store_purchase_notice)) },
                        leadingIcon = { Icon(Icons.Filled.CheckCircle, null) },
                    )
                }
            }

            // Badge counts per tab. Audit counts audits plus room features, e.g. 2 audits and 3
            // features show 5. Active counts subscriptions rather than products.
            item {
                StoreTabs(
                    tab,
                    mapOf(
                        StoreTab.Entry to entryMessages.size,
                        StoreTab.Rooms to rooms.size,
                        StoreTab.Audit to audits.size + roomFeatures.size,
                        StoreTab.Games to games.size,
                        StoreTab.AudioStage to audioStages.size,
                        StoreTab.Email to emails.size,
                        StoreTab.Channels to mixChannels.size,
                        StoreTab.Anonymous to anonymous.size,
                        StoreTab.Ads to ads.size,
                        StoreTab.Active to state.subscriptions.size,
                    ),
                    { tab = it },
                )
            }

            // Only the selected tab's items are added to the LazyColumn, so each switch replaces
            // the list below the tabs.
            when (tab) {
                StoreTab.Entry -> {
                    item { StoreSectionHeader(Icons.AutoMirrored.Filled.Message, stringResource(R.string.store_section_entry)) }
                    // The empty card appears only once loading has finished; while loading with no
                    // products, the tab shows just its header.
                    if (entryMessages.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_entry_empty)) }
                    } else {
                        // Keys must be unique within the list, since LazyColumn rejects duplicate
                        // keys. Only the Entry, Rooms, Email and Anonymous tabs pass the wallet
                        // balance; the other tabs leave the card's default.
                        items(entryMessages, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                balance = state.walletBalance,
                                onPurchase = { entryMessageProduct = product },
                            )
                        }
                    }
                }

                StoreTab.Rooms -> {
                    item { StoreSectionHeader(Icons.Filled.MeetingRoom, stringResource(R.string.store_section_rooms)) }
                    if (rooms.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_rooms_empty)) }
                    } else {
                        items(rooms, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                balance = state.walletBalance,
                                onPurchase = { roomRentalProduct = product },
                            )
                        }
                    }
                }

                StoreTab.Audit -> {
                    item { StoreSectionHeader(Icons.Filled.Policy, stringResource(R.string.store_section_audit)) }
                    // The Audit tab holds two sections. With 0 audits and 0 features after
                    // loading, both empty cards show. With 2 audits and 0 features, no features
                    // section appears at all. With 0 audits and 3 features, the audit empty card
                    // is followed by the features list.
                    if (audits.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_audit_empty)) }
                    } else {
                        items(audits, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                onPurchase = { auditProduct = product },
                            )
                        }
                    }
                    // Tapping a feature here opens the shared room-feature dialog, which buys by
                    // the product's type.
                    if (roomFeatures.isNotEmpty()) {
                        item { StoreSectionHeader(Icons.Filled.Settings, stringResource(R.string.store_section_room_features)) }
                        items(roomFeatures, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                onPurchase = { roomFeatureProduct = product },
                            )
                        }
                    } else if (audits.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_room_features_empty)) }
                    }
                    // The rooms listed here are the same list both the audit dialog and the
                    // room-feature dialog offer as targets; they are keyed by roomJid.
                    if (state.auditRooms.isNotEmpty()) {
                        item {
                            StoreSectionHeader(
                                Icons.Filled.Shield,
                                stringResource(R.string.store_section_audit_rooms),
                            )
                        }
                        items(state.auditRooms, key = { "audit-room:${it.roomJid}" }) { room ->
                            StoreAuditRoomCard(room)
                        }
                    }
                }

                StoreTab.Email -> {
                    item { StoreSectionHeader(Icons.Filled.Mail, stringResource(R.string.store_section_email)) }
                    if (emails.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_email_empty)) }
                    } else {
                        items(emails, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                balance = state.walletBalance,
                                onPurchase = { emailProduct = product },
                            )
                        }
                    }
                }

                StoreTab.AudioStage -> {
                    item { StoreSectionHeader(Icons.AutoMirrored.Filled.VolumeUp, stringResource(R.string.store_section_audio_stage)) }
                    if (audioStages.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_audio_stage_empty)) }
                    } else {
                        // Audio stages reuse the room-feature slot and are bought through the
                        // "room_audio_stage" branch of its dispatch.
                        items(audioStages, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                onPurchase = { roomFeatureProduct = product },
                            )
                        }
                    }
                }

                StoreTab.Games -> {
                    item { StoreSectionHeader(Icons.Filled.SportsEsports, stringResource(R.string.store_section_games)) }
                    if (games.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_games_empty)) }
                    } else {
                        // Games also reuse the room-feature slot; their types fall through to the
                        // registry's purchase-flow lookup on confirm.
                        items(games, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                onPurchase = { roomFeatureProduct = product },
                            )
                        }
                    }
                }

                StoreTab.Channels -> {
                    item { StoreSectionHeader(Icons.Filled.Radio, stringResource(R.string.store_section_channels)) }
                    if (mixChannels.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_channels_empty)) }
                    } else {
                        items(mixChannels, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                onPurchase = { channelProduct = product },
                            )
                        }
                    }
                }

                StoreTab.Ads -> {
                    item { StoreSectionHeader(Icons.Filled.Campaign, stringResource(R.string.store_section_ads)) }
                    if (ads.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_ads_empty)) }
                    } else {
                        items(ads, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                onPurchase = { adRoomProduct = product },
                            )
                        }
                    }
                }

                StoreTab.Anonymous -> {
                    item { StoreSectionHeader(Icons.Filled.Shuffle, stringResource(R.string.store_section_anonymous)) }
                    if (anonymous.isEmpty() && !state.isLoading) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_anonymous_empty)) }
                    } else {
                        items(anonymous, key = { "product:${it.id}" }) { product ->
                            StoreProductCard(
                                product = product,
                                balance = state.walletBalance,
                                onPurchase = { anonymousProduct = product },
                            )
                        }
                    }
                }

                StoreTab.Active -> {
                    item { StoreSectionHeader(Icons.Filled.Verified, stringResource(R.string.store_section_active)) }
                    // Unlike the product tabs, this empty card does not wait for loading to
                    // finish, so it can show briefly before subscriptions arrive.
                    if (state.subscriptions.isEmpty()) {
                        item { StoreEmptyCard(stringResource(R.string.store_section_active_empty)) }
                    } else {
                        // The key joins four fields, so two subscriptions equal in product id,
                        // type, payload and expiry would collide.
                        items(
                            items = state.subscriptions,
                            key = { "${it.productId}:${it.type}:${it.payload}:${it.expiresAt}" },
                        ) { sub ->
                            StoreSubscriptionCard(sub)
                        }
                    }
                }
            }
        }
    }

    // The dialogs are composed after the Scaffold so that they sit over it. Each onConfirm clears
    // its slot before buying, which closes the dialog whatever the purchase outcome.
    entryMessageProduct?.let { product ->
        EntryMessagePurchaseDialog(
            product = product,
            onDismiss = { entryMessageProduct = null },
            onConfirm = { message ->
                entryMessageProduct = null
                viewModel.buyEntryMessage(product, message)
            },
        )
    }

    // Typing a room name calls checkRoomRentalName, and the result comes back through
    // state.roomRentalCheck, which recomposes this dialog with the check.
    roomRentalProduct?.let { product ->
        RoomPurchaseDialog(
            product = product,
            roomCheck = state.roomRentalCheck,
            onRoomNameChange = viewModel::checkRoomRentalName,
            onDismiss = { roomRentalProduct = null },
            onConfirm = { roomName, friendlyName ->
                roomRentalProduct = null
                viewModel.buyRoom(product, roomName, friendlyName)
            },
        )
    }

    // The audit dialog can confirm one room or a list of rooms, each with its own buy call; both
    // clear the slot first.
    auditProduct?.let { product ->
        AuditPurchaseDialog(
            product = product,
            rooms = state.auditRooms,
            onDismiss = { auditProduct = null },
            onConfirm = { roomJid ->
                auditProduct = null
                viewModel.buyRoomAudit(product, roomJid)
            },
            onConfirmBulk = { roomJids ->
                auditProduct = null
                viewModel.buyRoomAuditBulk(product, roomJids)
            },
        )
    }

    // Confirm dispatches on product type: the four fixed room-feature types have dedicated buy
    // methods, and every other type is resolved through the registry's game purchase flow.
    roomFeatureProduct?.let { product ->
        RoomFeaturePurchaseDialog(
            product = product,
            rooms = state.auditRooms,
            onDismiss = { roomFeatureProduct = null },
            onConfirm = { roomJid ->
                roomFeatureProduct = null
                when (product.type) {
                    "room_device_ban" -> viewModel.buyRoomDeviceBan(product, roomJid)
                    "room_visitors" -> viewModel.buyRoomVisitors(product, roomJid)
                    "room_poll" -> viewModel.buyRoomPoll(product, roomJid)
                    "room_audio_stage" -> viewModel.buyRoomAudioStage(product, roomJid)
                    else -> when (EntertainmentActivityRegistry.roomGamePurchaseFlow(product.type)) {
                        EntertainmentRoomGamePurchaseFlow.TicTacToe -> viewModel.buyRoomTicTacToe(product, roomJid)
                        EntertainmentRoomGamePurchaseFlow.GenericEntertainment -> viewModel.buyRoomEntertainment(product, roomJid)
                        // Blocked and unsupported game flows make no purchase; they call
                        // markRoomFeatureNotReady instead.
                        EntertainmentRoomGamePurchaseFlow.Blocked,
                        EntertainmentRoomGamePurchaseFlow.Unsupported -> viewModel.markRoomFeatureNotReady()
                    }
                }
            },
        )
    }

    // The dialog is told the user is already subscribed when any active subscription has the
    // "email_monthly" type, whatever its product id.
    emailProduct?.let { product ->
        EmailPurchaseDialog(
            product = product,
            alreadySubscribed = state.subscriptions.any { it.type == "email_monthly" },
            onDismiss = { emailProduct = null },
            onConfirm = {
                emailProduct = null
                viewModel.buyEmail(product)
            },
        )
    }

    // Anonymous chat uses the generic confirm dialog, with the product's display title and a fixed
    // body text.
    anonymousProduct?.let { product ->
        ConfirmPurchaseDialog(
            product = product,
            title = productDisplayTitle(product),
            body = stringResource(R.string.store_anonymous_confirm_body),
            onDismiss = { anonymousProduct = null },
            onConfirm = {
                anonymousProduct = null
                viewModel.buyAnonymousChat(product)
            },
        )
    }

    // Like room rental, the ad dialog checks names through the view model (checkAdRoomName) and
    // reads the result back from state.adRoomCheck; its nickname field starts from the state's
    // default room nickname.
    adRoomProduct?.let { product ->
        RoomAdPurchaseDialog(
            product = product,
            defaultNickname = state.defaultMucNickname,
            roomCheck = state.adRoomCheck,
            onRoomNameChange = viewModel::checkAdRoomName,
            onDismiss = { adRoomProduct = null },
            onConfirm = { roomName, broadcast, nickname ->
                adRoomProduct = null
                viewModel.buyRoomAnnouncement(product, roomName, broadcast, nickname)
            },
        )
    }

    // The dialog starts from the locale-derived language, but the language it returns on confirm
    // is what gets passed to buyMixChannel.
    channelProduct?.let { product ->
        ChannelPurchaseDialog(
            product = product,
            defaultLanguage = channelLanguage,
            onDismiss = { channelProduct = null },
            onConfirm = { channel, name, language, category ->
                channelProduct = null
                viewModel.buyMixChannel(product, channel, name, language, category)
            },
        )
    }
}
