package org.zentadex.talk24.ui.chat.shell

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jivesoftware.smackx.chatstates.ChatState
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.roster.components.ConnectionStatusBanner

/**
 * The full top application bar cluster for the chat screen: the connection-status /
 * disconnection banners, the main [ChatTopAppBar], and the optional [InstantChatSwitcher] sub-bar.
 */
@Suppress("LongParameterList")
@Composable
internal fun ChatScaffoldTopBar(
    // Connection state
    connectionState: XmppManager.ConnectionState,
    showConnectionError: Boolean,
    isReconnecting: Boolean,
    // Search
    isSearchOpen: Boolean,
    searchQuery: String,
    searchMatchCount: Int,
    searchCurrentIndex: Int,
    // Selection
    isSelectionMode: Boolean,
    // Title
    title: String,
    subtitle: String?,
    chatState: ChatState?,
    isPinned: Boolean,
    roomDirectory: RoomDirectory,
    canOpenRoomAudit: Boolean,
    // MUC private chat
    isMucPrivateChat: Boolean,
    // Disabled action gating
    isGroupChat: Boolean,
    isBlocked: Boolean,
    contactJid: String,
    // Avatar
    avatarBytes: ByteArray?,
    // Chat switcher
    isChatSwitcherVisible: Boolean,
    recentChats: List<OpenChatThread>,
    pinnedJids: Set<String>,
    // Reconnect banner
    onRetryJoin: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSearchNavigate: (Int) -> Unit,
    onCloseSearch: () -> Unit,
    onClearSelection: () -> Unit,
    onBack: () -> Unit,
    onSearchOpen: () -> Unit,
    onCopyMessages: () -> Unit,
    // Nav / dropdown
    onOpenDrawer: () -> Unit,
    onOpenRoomDirectory: () -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onLeaveRoom: () -> Unit,
    onCloseMucPrivateChat: () -> Unit,
    onClearHistory: () -> Unit,
    onOpenStarred: () -> Unit,
    onTitleClick: () -> Unit,
    onTogglePin: () -> Unit,
    onVoiceCallClick: () -> Unit,
    onRoomConfigClick: () -> Unit,
    onRoomAuditClick: () -> Unit,
    // Entertainment
    onEntertainmentHubClick: () -> Unit,
    // Block / Unblock
    onBlockUser: () -> Unit,
    onUnblockUser: () -> Unit,
    onOpenChatsClick: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
) {
    // Combine top bar and instant switcher in a Column so they share the same slot
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Persistent connection status banner
        ConnectionStatusBanner(connectionState = connectionState)

        // Standalone reconnect banner when the connection has an error, is not reconnecting
        // and the session is not authenticated.
        if (showConnectionError && !isReconnecting && connectionState !is XmppManager.ConnectionState.Authenticated) {
            // The disconnection banner appears only when an error is flagged, no reconnect is in
            // progress and the state is not Authenticated. While isReconnecting is true it stays
            // hidden, and only ConnectionStatusBanner above remains.
            val errorContainer = MaterialTheme.colorScheme.errorContainer
            // The shadow and the surface use the same 8dp rounded shape, so the shadow follows the
            // clipped corners. The 0.95 alpha leaves the container slightly translucent.
            Surface(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .fillMaxWidth()
                    .shadow(elevation = 4.dp, shape = RoundedCornerShape(8.dp))
                    .animateContentSize(),
                shape = RoundedCornerShape(8.dp),
                color = errorContainer.copy(alpha = 0.95f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The icon, the label and the retry button content all use this one colour so
                    // they match.
                    val errorOnErrorContainer = MaterialTheme.colorScheme.error
                    // The icon is decorative. The label next to it carries the meaning for
                    // accessibility services.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = errorOnErrorContainer,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The weight takes all width left after the icon and the button, so the retry
                    // button sits at the end of the row.
                    Text(
                        text = stringResource(R.string.connection_disconnected),
                        modifier = Modifier.weight(1f),
                        color = errorOnErrorContainer,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The fixed 28dp height and reduced padding keep the button within the compact
                    // banner. A tap calls onRetryJoin.
                    TextButton(
                        onClick = onRetryJoin,
                        modifier = Modifier.height(28.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = errorOnErrorContainer,
                        ),
                        contentPadding = PaddingValues(
                            horizontal = 12.dp, vertical = 4.dp,
                        ),
                    ) {
                        // This label is a literal rather than a string resource, so it is the same
                        // in every locale.
                        Text(
                            text = "• • •",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        // Only ChatState.composing counts as typing. A null state and every other state give
        // false.
        val isComposing = chatState == ChatState.composing
        // True only when there is no connection error, this is not a MUC private chat, this is
        // not a group chat and the contact is not blocked. For example, all four flags false
        // gives true, and any one of them true gives false. The result is passed as
        // showVoiceCall.
        val showVoiceCall = !showConnectionError && !isMucPrivateChat && !isGroupChat && !isBlocked

        // The entertainment hub callback is passed as onEntertainmentHubClick. The room avatar URL
        // comes from roomDirectory and is passed alongside the contact avatar bytes.
        ChatTopAppBar(
            // State
            isSearchActive = isSearchOpen,
            searchQuery = searchQuery,
            onSearchQueryChange = onSearchQueryChange,
            onCloseSearch = onCloseSearch,
            matchCount = searchMatchCount,
            currentMatch = searchCurrentIndex,
            onSearchNavigate = onSearchNavigate,
            isSelectionMode = isSelectionMode,
            onClearSelection = onClearSelection,
            onBack = onBack,

            // Overflow Menu
            onSearchOpen = onSearchOpen,
            onCopyMessages = onCopyMessages,
            isOnline = !showConnectionError,
            onOpenDrawer = onOpenDrawer,
            onOpenRoomDirectory = onOpenRoomDirectory,
            roomDirectory = roomDirectory,
            onOpenAdminCommands = onOpenAdminCommands,
            onLeaveRoom = onLeaveRoom,
            isMucPrivateChat = isMucPrivateChat,
            onCloseMucPrivateChat = onCloseMucPrivateChat,

            // Clear History
            onClearHistory = onClearHistory,

            // Favorites
            onOpenStarred = onOpenStarred,
            title = title,
            subtitle = subtitle,
            isTyping = isComposing,
            onTitleClick = onTitleClick,
            isPinned = isPinned,
            onTogglePin = onTogglePin,
            onVoiceCallClick = onVoiceCallClick,

            // Actions
            showVoiceCall = showVoiceCall,
            contactJid = contactJid,
            onRoomConfigClick = onRoomConfigClick,
            canOpenRoomAudit = canOpenRoomAudit,
            onRoomAuditClick = onRoomAuditClick,

            // Entertainment
            onEntertainmentHubClick = onEntertainmentHubClick,


            // Group chat
            isGroupChat = isGroupChat,

            // Block / Unblock
            isBlocked = isBlocked,
            onBlockUser = onBlockUser,
            onUnblockUser = onUnblockUser,

            // Contact Avatar
            roomAvatarUrl = roomDirectory.avatarUrl,
            avatarBytes = avatarBytes,
        )

        // Instant chat switcher row
        if (isChatSwitcherVisible) {
            // contactJid is passed as the active chat. When the switcher is not visible, nothing
            // is composed below the top bar.
            InstantChatSwitcher(
                recentChats = recentChats,
                currentContactJid = contactJid,
                pinnedJids = pinnedJids,
                onOpenChatsClick = onOpenChatsClick,
                onChatClick = onChatClick,
            )
        }
    }
}
