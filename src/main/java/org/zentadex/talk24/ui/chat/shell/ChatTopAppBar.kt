/*
 * Draws the chat screen's top bar in one of three states: search, selection, or the normal
 * conversation header. The caller owns all state except whether the overflow menu is open. Search
 * text, match counts, the focused index and every flag come in as parameters, and every user
 * action goes back out through a callback. Search outranks selection in the navigation slot. In
 * the normal state, the overflow menu is built from isGroupChat, isMucPrivateChat, isBlocked and
 * the rights in RoomDirectory, and each entry closes the menu before calling its callback.
 */
package org.zentadex.talk24.ui.chat.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.ui.roster.components.RoomAvatarImage

/**
 * Top app bar for the chat screen. Three modes:
 * - **Normal** — avatar + title + status line, optional call and pin icons, overflow menu.
 * - **Selection** — clear selection on the start edge, copy + clear on the end edge.
 * - **Search** — a [TextField] in the title slot with match navigation.
 *
 * @param isSearchActive Whether the inline search field is shown.
 * @param searchQuery Current search input.
 * @param onSearchQueryChange Update search text.
 * @param matchCount Number of matching messages.
 * @param currentMatch 0-based focused match index.
 * @param onSearchNavigate Move focus by delta (−1 or +1).
 * @param onCloseSearch Exit search mode.
 * @param isSelectionMode When true, show the selection chrome.
 * @param onClearSelection Leave selection mode.
 * @param onBack Leave the screen.
 * @param onSearchOpen Enter search mode.
 * @param onCopyMessages Copy the selected messages.
 * @param isGroupChat Selects the room avatar, the presence dot and the room entries of the overflow menu.
 * @param onOpenDrawer Open the details drawer.
 * @param onOpenRoomDirectory Open the room directory.
 * @param roomDirectory Provides the management rights and the current affiliation.
 * @param onOpenAdminCommands Open the admin commands; receives [contactJid].
 * @param onLeaveRoom Leave the room.
 * @param isMucPrivateChat Selects the room avatar and the close-private-chat entry.
 * @param onCloseMucPrivateChat Close the private chat.
 * @param onClearHistory Clear the chat history.
 * @param onOpenStarred Open the starred messages.
 * @param title Conversation title.
 * @param subtitle Optional secondary line, shown when [isTyping] is false.
 * @param isTyping Whether to show the typing indicator.
 * @param onTitleClick Called when the title block is clicked.
 * @param isPinned Whether the chat is pinned.
 * @param onTogglePin Toggle pin.
 * @param onVoiceCallClick Start a voice call.
 * @param showVoiceCall Show the voice call action.
 * @param contactJid Peer JID passed to [onOpenAdminCommands].
 * @param onRoomConfigClick Open the room configuration (owners only).
 * @param canOpenRoomAudit Shows the audit entry in the overflow menu.
 * @param onRoomAuditClick Open the room audit.
 * @param onEntertainmentHubClick Open the entertainment hub.
 * @param isOnline Colors the presence dot.
 * @param isBlocked Chooses between the block and unblock entries.
 * @param onBlockUser Block the contact.
 * @param onUnblockUser Unblock the contact.
 * @param roomAvatarUrl Room avatar URL.
 * @param avatarBytes Contact avatar payload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatTopAppBar(
    isSearchActive: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    matchCount: Int,
    currentMatch: Int,
    onSearchNavigate: (delta: Int) -> Unit,
    onCloseSearch: () -> Unit,
    isSelectionMode: Boolean,
    onClearSelection: () -> Unit,
    onBack: () -> Unit,
    onSearchOpen: () -> Unit,
    onCopyMessages: () -> Unit,
    isGroupChat: Boolean,
    onOpenDrawer: () -> Unit,
    onOpenRoomDirectory: () -> Unit,
    roomDirectory: RoomDirectory,
    onOpenAdminCommands: (String) -> Unit,
    onLeaveRoom: () -> Unit,
    isMucPrivateChat: Boolean,
    onCloseMucPrivateChat: () -> Unit,
    onClearHistory: () -> Unit,
    onOpenStarred: () -> Unit,
    title: String,
    subtitle: String?,
    isTyping: Boolean,
    onTitleClick: () -> Unit,
    isPinned: Boolean,
    onTogglePin: () -> Unit,
    onVoiceCallClick: () -> Unit,
    showVoiceCall: Boolean,
    contactJid: String,
    onRoomConfigClick: () -> Unit,
    canOpenRoomAudit: Boolean,
    onRoomAuditClick: () -> Unit,
    onEntertainmentHubClick: () -> Unit,
    isOnline: Boolean,
    isBlocked: Boolean,
    onBlockUser: () -> Unit,
    onUnblockUser: () -> Unit,
    roomAvatarUrl: String,
    avatarBytes: ByteArray?
) {
    // This is the only state held here: whether the overflow menu is open. It uses remember, not
    // rememberSaveable, so the menu closes if the composition is recreated, for example on a
    // configuration change. The kebab button is the only place that sets it to true; every entry
    // click and the dismiss request set it back to false.
    var isKebabMenuExpanded by remember { mutableStateOf(false) }

    // The three slots below choose their mode from different flags. The title slot checks only
    // isSearchActive, so the avatar and name stay visible in selection mode. The navigation slot
    // checks search first, then selection. The actions slot checks for neither mode first, then
    // selection.
    TopAppBar(
        title = @Composable {
            // While searching, the avatar, name and status block is replaced entirely by the query
            // field, so onTitleClick cannot fire in this mode.
            if (isSearchActive) {
                // The field is controlled: it shows searchQuery as given and reports each edit
                // through onSearchQueryChange, so typed text appears only after the caller passes
                // the new value back in. Both container colors are transparent, so the field takes
                // the app bar's background instead of drawing a filled box.
                TextField(
                    value = searchQuery,
                    onValueChange = onSearchQueryChange,
                    placeholder = {
                        Text(
                            text = "Search...",
                            style = MaterialTheme.typography.bodyLarge
                        )
                    },
                    trailingIcon = {
                        if (matchCount > 0) {
                            // The counter and arrows appear only when matchCount is above zero.
                            // With zero or a negative count the trailing slot stays empty, so
                            // match navigation is unavailable.
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Turns the 0-based index into a 1-based label: currentMatch 2
                                // with matchCount 7 reads "3/7". Nothing is clamped here, so an
                                // index outside 0 until matchCount prints as is; currentMatch 7
                                // with matchCount 7 gives "8/7".
                                Text(
                                    text = "${currentMatch + 1}/$matchCount",
                                    style = MaterialTheme.typography.labelSmall
                                )
                                // Sends −1 without checking whether the focused match is already
                                // the first, so any stop or wrap-around at either end must be
                                // handled by onSearchNavigate.
                                IconButton(onClick = { onSearchNavigate(-1) }) {
                                    Icon(
                                        Icons.Filled.KeyboardArrowUp,
                                        contentDescription = "Previous match"
                                    )
                                }
                                // Works like the previous button but sends +1. The counter label
                                // changes only when the caller updates currentMatch.
                                IconButton(onClick = { onSearchNavigate(1) }) {
                                    Icon(
                                        Icons.Filled.KeyboardArrowDown,
                                        contentDescription = "Next match"
                                    )
                                }
                            }
                        }
                    },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent
                    ),
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // The clickable covers the whole row, avatar included, so tapping either the
                // picture or the text calls onTitleClick.
                Row(
                    modifier = Modifier
                        .clickable(onClick = { onTitleClick() }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Group chats and MUC private chats both use the room avatar, loaded from
                    // roomAvatarUrl; avatarBytes is used only when both flags are false.
                    if (isGroupChat || isMucPrivateChat) {
                        // The room avatar is 44 dp, while the contact avatar below is 36 dp, so
                        // the title row is larger in group and room private chats than in
                        // one-to-one chats. title is passed as the name in both branches.
                        RoomAvatarImage(
                            name = title,
                            avatarUrl = roomAvatarUrl,
                            size = 44.dp,
                            modifier = Modifier.padding(end = 12.dp),
                            shape = CircleShape
                        )
                    } else {
                        // Reached only when isGroupChat is false, so AvatarImage always receives
                        // isGroup = false here.
                        AvatarImage(
                            bytes = avatarBytes,
                            name = title,
                            modifier = Modifier.padding(end = 12.dp),
                            size = 36.dp,
                            isGroup = isGroupChat
                        )
                    }
                    // Stacks the name line over one status line. When the chat is not typing and
                    // the subtitle is null or blank, the status line is left out and the name
                    // stands alone.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The name and presence dot share one row, so the dot sits directly after
                        // the name, even when the name is ellipsized, rather than at the far end
                        // of the bar.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The name is limited to one line and 180 dp; longer names end in an
                            // ellipsis, which leaves room for the action icons.
                            Text(
                                text = title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.widthIn(max = 180.dp)
                            )
                            // The dot depends on isGroupChat alone. One-to-one and room private
                            // chats never show it, whatever isOnline holds.
                            if (isGroupChat) {
                                Spacer(modifier = Modifier.width(6.dp))
                                // When isOnline is true the dot uses a fixed ARGB constant. When
                                // it is false the dot uses the theme's error color, so only the
                                // offline color follows the active color scheme.
                                val presenceDotColor =
                                    if (isOnline) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error
                                // An empty Surface clipped to CircleShape paints the 8 dp dot. It
                                // has no content and no click handling.
                                Surface(
                                    modifier = Modifier.size(8.dp),
                                    shape = CircleShape,
                                    color = presenceDotColor
                                ) {}
                            }
                        }
                        when {
                            // Typing takes precedence over the subtitle: when isTyping is true and
                            // the subtitle is non-blank, only the typing text is shown.
                            isTyping -> {
                                // This is the only label in the bar loaded from a string resource;
                                // every other label and content description is a literal string.
                                Text(
                                    text = stringResource(R.string.typing_indicator),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                            // isNullOrBlank treats null, "" and whitespace-only text the same way,
                            // so a subtitle of "   " shows no second line. Its contract also
                            // smart-casts subtitle to a non-null String inside this branch.
                            !subtitle.isNullOrBlank() -> {
                                Text(
                                    text = subtitle,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.widthIn(max = 180.dp)
                                )
                            }
                        }
                    }
                }
            }
        },
        navigationIcon = {
            if (isSearchActive) {
                // Closing search is left entirely to onCloseSearch; the bar does not clear
                // searchQuery itself.
                IconButton(onClick = onCloseSearch) {
                    Icon(
                        imageVector = ChatActionIcons.CloseClearSearch,
                        contentDescription = "Close search"
                    )
                }
            } else if (isSelectionMode) {
                // Selection mode has two exits that share onClearSelection: this start-edge button
                // and the Close button at the end edge.
                IconButton(onClick = onClearSelection) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear selection")
                }
            } else {
                // Back is the default navigation icon, shown only when neither search nor
                // selection is active.
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
        },
        actions = {
            if (!isSearchActive && !isSelectionMode) {
                // The call button appears only when both modes are off and showVoiceCall is true.
                // It comes first, so it sits left of the pin and menu buttons.
                if (showVoiceCall) {
                    IconButton(onClick = onVoiceCallClick) {
                        Icon(
                            Icons.Filled.Call,
                            contentDescription = "Start voice call",
                            tint = ChatActionIcons.TeardropVoiceCallGreen
                        )
                    }
                }
                // The pin button is always present in normal mode. The icon switches between
                // filled and outlined, and the tint between primary and the inherited content
                // color, according to isPinned. The bar does not flip isPinned itself; the icon
                // changes only after the caller passes the new value.
                IconButton(onClick = onTogglePin) {
                    Icon(
                        imageVector = if (isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                        contentDescription = null,
                        tint = if (isPinned) MaterialTheme.colorScheme.primary
                        else LocalContentColor.current
                    )
                }
                // The Box wraps both the button and the DropdownMenu so that the menu is anchored
                // to the kebab button's position.
                Box {
                    IconButton(onClick = { isKebabMenuExpanded = true }) {
                        Icon(
                            imageVector = Icons.Filled.MoreVert,
                            contentDescription = "More options"
                        )
                    }
                    // The menu has a fixed width of 220 dp. Example: a group chat where
                    // canManageRoom is true, the affiliation is "member" and canOpenRoomAudit is
                    // false shows Search in chat, View contact info, Room directory, divider,
                    // Entertainment hub, Admin commands, divider, Starred messages, Clear chat
                    // history, Leave room. A one-to-one chat that is not blocked shows Search in
                    // chat, divider, Block, divider, Starred messages, Clear chat history.
                    DropdownMenu(
                        expanded = isKebabMenuExpanded,
                        onDismissRequest = { isKebabMenuExpanded = false },
                        modifier = Modifier.width(220.dp)
                    ) {
                        // Every entry sets isKebabMenuExpanded to false before calling its
                        // callback, so the menu is already closed when the caller switches mode or
                        // navigates. This entry is the only way into search mode.
                        DropdownMenuItem(
                            text = { Text(text = "Search in chat") },
                            leadingIcon = {
                                Icon(imageVector = Icons.Filled.Search, contentDescription = null)
                            },
                            onClick = { isKebabMenuExpanded = false; onSearchOpen() }
                        )
                        // Only isGroupChat adds the contact info and directory entries; room
                        // private chats do not get them.
                        if (isGroupChat) {
                            // Calls onOpenDrawer. Despite the label, this entry appears only in
                            // group chats.
                            DropdownMenuItem(
                                text = { Text(text = "View contact info") },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Filled.Person,
                                        contentDescription = null
                                    )
                                },
                                onClick = {
                                    isKebabMenuExpanded = false
                                    onOpenDrawer()
                                }
                            )
                            // canManageRoom controls both Room directory here and Admin commands
                            // further down, so those two entries always appear or disappear
                            // together.
                            if (roomDirectory.canManageRoom) {
                                DropdownMenuItem(
                                    text = { Text(text = "Room directory") },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.Group,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        isKebabMenuExpanded = false
                                        onOpenRoomDirectory()
                                    }
                                )
                            }
                        }
                        // The section between the two dividers is never empty: group chats always
                        // get Entertainment hub, and everyone else gets Block or Unblock.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        // This is the second section: room tools for group chats, and the block
                        // controls for every other chat, including room private chats.
                        if (isGroupChat) {
                            // This is an exact, case-sensitive comparison with "owner". Any other
                            // affiliation value, including one that differs only in letter case,
                            // hides Room settings regardless of canManageRoom.
                            if (roomDirectory.currentUserAffiliation == "owner") {
                                DropdownMenuItem(
                                    text = { Text(text = "Room settings") },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.Settings,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        isKebabMenuExpanded = false
                                        onRoomConfigClick()
                                    }
                                )
                            }
                            // The audit entry depends on canOpenRoomAudit alone, not on canManageRoom
                            // or affiliation.
                            if (canOpenRoomAudit) {
                                // onRoomAuditClick takes no argument, so the bar passes no room
                                // identity to it.
                                DropdownMenuItem(
                                    text = { Text(text = "Room audit") },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.History,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        isKebabMenuExpanded = false
                                        onRoomAuditClick()
                                    }
                                )
                            }
                            // Entertainment hub has no rights check; every group chat shows it.
                            DropdownMenuItem(
                                text = { Text(text = "Entertainment hub") },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Outlined.SportsEsports,
                                        contentDescription = null
                                    )
                                },
                                onClick = {
                                    isKebabMenuExpanded = false
                                    onEntertainmentHubClick()
                                }
                            )
                            // For managers this is the last room-tool entry, placed after
                            // Entertainment hub.
                            if (roomDirectory.canManageRoom) {
                                // This is the only menu callback that receives a value from the
                                // bar: contactJid, passed through exactly as received.
                                DropdownMenuItem(
                                    text = { Text(text = "Admin commands") },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.Terminal,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        isKebabMenuExpanded = false
                                        onOpenAdminCommands(contactJid)
                                    }
                                )
                            }
                        } else {
                            // Exactly one of Block and Unblock is shown, chosen by isBlocked.
                            // Group chats show neither.
                            if (isBlocked) {
                                // Shown when isBlocked is true. The bar never changes isBlocked,
                                // so this entry switches to Block only after the caller passes
                                // false.
                                DropdownMenuItem(
                                    text = { Text(text = "Unblock") },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.CheckCircle,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        isKebabMenuExpanded = false
                                        onUnblockUser()
                                    }
                                )
                            } else {
                                // Shown whenever isBlocked is false, which is the default state
                                // for a non-group chat.
                                DropdownMenuItem(
                                    text = { Text(text = "Block") },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.Block,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = {
                                        isKebabMenuExpanded = false
                                        onBlockUser()
                                    }
                                )
                            }
                        }
                        // This divider ends the middle section. Starred messages and Clear chat
                        // history below it appear in every chat type.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        DropdownMenuItem(
                            text = { Text(text = "Starred messages") },
                            leadingIcon = {
                                Icon(imageVector = Icons.Filled.Star, contentDescription = null)
                            },
                            onClick = { isKebabMenuExpanded = false; onOpenStarred() }
                        )
                        // onClearHistory is called as soon as the entry is tapped, right after the
                        // menu closes; the bar adds no step in between.
                        DropdownMenuItem(
                            text = { Text(text = "Clear chat history") },
                            leadingIcon = {
                                Icon(imageVector = Icons.Filled.DeleteSweep, contentDescription = null)
                            },
                            onClick = { isKebabMenuExpanded = false; onClearHistory() }
                        )
                        // Leave room goes with isGroupChat. Close private chat shows only when
                        // isGroupChat is false and isMucPrivateChat is true. When both flags are
                        // false the menu ends at Clear chat history.
                        if (isGroupChat) {
                            // In group chats, Leave room is the last menu entry.
                            DropdownMenuItem(
                                text = { Text(text = "Leave room") },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                                        contentDescription = null
                                    )
                                },
                                onClick = { isKebabMenuExpanded = false; onLeaveRoom() }
                            )
                        } else {
                            // This branch runs only when isGroupChat is false. If both flags are
                            // true, the Leave room branch above is taken, so Close private chat
                            // and Leave room never appear together.
                            if (isMucPrivateChat) {
                                DropdownMenuItem(
                                    text = { Text(text = "Close private chat") },
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Filled.Close,
                                            contentDescription = null
                                        )
                                    },
                                    onClick = { isKebabMenuExpanded = false; onCloseMucPrivateChat() }
                                )
                            }
                        }
                    }
                }
            } else if (isSelectionMode) {
                // This branch checks only isSelectionMode. So copy and clear also appear when
                // search and selection are both active, while the start edge shows Close search.
                // With search active alone, the actions slot is empty.
                IconButton(onClick = onCopyMessages) {
                    Icon(
                        imageVector = Icons.Filled.ContentCopy,
                        contentDescription = "Copy selected messages"
                    )
                }
                // Uses the same callback as the start-edge Close button in selection mode, so
                // either button ends the selection.
                IconButton(onClick = onClearSelection) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear selection")
                }
            }
        }
    )
}
