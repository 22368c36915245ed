/*
 * Holds the chat screen's fixed slot content as top-level composable lambdas: label texts, icons
 * and one notice row, handed to buttons, app bars, menus and text fields elsewhere. Keeping each
 * as a val means the same lambda instance is passed on every recomposition, so slot parameters
 * receiving it compare equal from one pass to the next. Labels are resolved with stringResource
 * each time a lambda is composed, so they follow the current locale and configuration. Lambdas
 * with a RowScope receiver fit Material 3 button content slots; the others fit plain () -> Unit
 * slots.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zentadex.talk24.R

/**
 * RowScope receiver matches the content slot of Material 3 buttons; the fixed 11.sp size and Black
 * weight override the button's default label style, so this label does not scale with typography
 * theme changes.
 */
internal val retryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.retry_button),
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
    )
}

/**
 * onErrorContainer is the Material 3 content colour meant for errorContainer surfaces; the 16.dp
 * padding is inside the text, so a caller's container adds to it.
 */
internal val privateChatUnavailableText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.private_chat_unavailable),
        color = MaterialTheme.colorScheme.onErrorContainer,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Unlike howToVoteIcon, this copy has a content description, so accessibility services announce
 * the poll title when it is focused.
 */
internal val roomPollIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.HowToVote,
        contentDescription = stringResource(R.string.room_poll_title),
    )
}

/**
 * Same label as deleteThreadButtonText.
 */
internal val deleteThreadText: @Composable () -> Unit = {
    Text(stringResource(R.string.delete_thread_button))
}

/**
 * Error colour marks the clear action as destructive; the RowScope receiver fits a button content
 * slot.
 */
internal val clearButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.clear_button),
        color = MaterialTheme.colorScheme.error,
    )
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel_button))
}

/**
 * Modifier order matters: fillMaxWidth first, then the navigation bar inset, then 18.dp by 12.dp
 * padding, so the inset is added outside the visual padding and the row clears the system
 * navigation bar.
 */
internal val systemNotificationsRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Decorative icon with no description; the text beside it carries the meaning for screen
        // readers.
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // 8.dp gap between the 18.dp icon and the text; Arrangement.Center centres icon, gap and
        // text as one group.
        Spacer(Modifier.width(8.dp))
        // TextAlign.Center only shows when the text wraps onto several lines; a single line is
        // already centred by the row arrangement.
        Text(
            text = stringResource(R.string.system_notifications_read_only),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

internal val youtubeSearchTitleText: @Composable () -> Unit = {
    Text(
        stringResource(R.string.youtube_search_title),
        fontWeight = FontWeight.Black,
    )
}

/**
 * Draws nothing when invoked; passing it fills a slot with no visible content.
 */
internal val emptyContent1: @Composable () -> Unit = {}

internal val cancelButtonTextAlt: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel_button))
}

/**
 * Placeholder for the message search field; it shows only while the field is empty.
 */
internal val searchMessagesPlaceholderText: @Composable () -> Unit = {
    Text(stringResource(R.string.search_messages_placeholder))
}

/**
 * Null description makes the up and down arrows decorative, so any action they trigger needs its
 * label from the surrounding control.
 */
internal val keyboardArrowUpIcon: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
}

internal val keyboardArrowDownIcon: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
}

/**
 * Another lambda that draws nothing.
 */
internal val emptyContent2: @Composable () -> Unit = {}

/**
 * Decorative back arrow; AutoMirrored flips it in right-to-left layouts.
 */
internal val arrowBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null)
}

/**
 * The only back arrow here with a description, so it can stand alone as an icon button and still
 * be announced.
 */
internal val backArrowWithDescription: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back_cd),
    )
}

/**
 * Decorative overflow icon; an enclosing button supplies any accessible label.
 */
internal val moreVertIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = null,
    )
}

internal val searchHintText: @Composable () -> Unit = {
    Text(stringResource(R.string.search_hint))
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
}

/**
 * Uses the occupants content-description string as visible text.
 */
internal val occupantsText: @Composable () -> Unit = {
    Text(stringResource(R.string.occupants_cd))
}

internal val groupsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Groups, contentDescription = null)
}

internal val roomDirectoryButtonText: @Composable () -> Unit = {
    Text(stringResource(R.string.room_directory_button))
}

internal val manageAccountsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ManageAccounts, contentDescription = null)
}

internal val roomAdminToolsTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.room_admin_tools_title), fontWeight = FontWeight.Bold)
}

/**
 * Primary tint overrides the default content colour, so this icon keeps the theme accent even
 * inside surfaces that set their own content colour.
 */
internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}

internal val roomAuditLogTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.room_audit_log_title))
}

internal val historyIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.History, contentDescription = null)
}

internal val roomPollTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.room_poll_title))
}

/**
 * Decorative copy of the poll icon; roomPollIcon is the announced variant.
 */
internal val howToVoteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.HowToVote, contentDescription = null)
}

internal val programmingTabText: @Composable () -> Unit = {
    Text(stringResource(R.string.programming_tab))
}

internal val terminalIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Terminal, contentDescription = null)
}

internal val unblockUserButtonText: @Composable () -> Unit = {
    Text(stringResource(R.string.unblock_user_button))
}

/**
 * Fixed colour literal rather than a MaterialTheme colour, so the tint stays the same in light and
 * dark themes.
 */
internal val checkCircleIcon: @Composable () -> Unit = {
    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF4CAF50))
}

internal val blockUserButtonText: @Composable () -> Unit = {
    Text(stringResource(R.string.block_user_button))
}

/**
 * Error tint pairs with the block action as a destructive choice.
 */
internal val blockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Block, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

internal val starredMessagesTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.starred_messages_title))
}

internal val starIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Star, contentDescription = null)
}

internal val deleteThreadButtonText: @Composable () -> Unit = {
    Text(stringResource(R.string.delete_thread_button))
}

internal val deleteSweepIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.DeleteSweep, contentDescription = null)
}

/**
 * Error colour flags leaving as destructive, matching logoutIcon's tint.
 */
internal val leaveButtonText: @Composable () -> Unit = {
    Text(stringResource(R.string.leave_button), color = MaterialTheme.colorScheme.error)
}

/**
 * AutoMirrored flips the logout arrow in right-to-left layouts; error tint matches
 * leaveButtonText.
 */
internal val logoutIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Logout,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
}

/**
 * Description lets screen readers announce the copy action when this icon is the only content of
 * its button.
 */
internal val copyButtonIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ContentCopy,
        contentDescription = stringResource(R.string.copy_button),
    )
}

internal val closeIcon2: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = null)
}

internal val keyboardArrowUpIcon2: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = null)
}

/**
 * RowScope receiver, so it belongs in a button content slot rather than a plain title slot.
 */
internal val roomPollResultsText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.room_poll_results))
}

internal val keyboardArrowDownIcon2: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = null)
}

/**
 * 16.dp overrides the default 24.dp Material icon size; white tint is fixed and ignores the theme.
 */
internal val openInFullIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.OpenInFull,
        contentDescription = null,
        tint = Color.White,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * Same fixed white tint and 16.dp size as openInFullIcon.
 */
internal val closeIconWhite: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.White,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * Fixed white tint does not follow the theme; AutoMirrored flips the arrow in right-to-left
 * layouts.
 */
internal val arrowBackIconWhite: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        tint = Color.White,
    )
}

/**
 * Default icon size with fixed white tint, unlike the 16.dp closeIconWhite.
 */
internal val closeIconWhite2: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color.White,
    )
}
