/*
 * Compose building blocks for a room list: a tappable room card that opens an action dialog, a
 * gradient avatar tile, an equaliser badge for audio-stage rooms, an auto-rotating pager of
 * recommended cards, and small action, empty-state and error widgets. Tapping a RoomCard sets its
 * local showMenu flag, which shows an AlertDialog built from RoomActionButton rows. Which rows
 * appear depends on which callbacks are non-null and on the joined and bookmarked flags. RoomCard
 * and RoomAvatarImage derive the same two-colour gradient from the room name, so the tile on the
 * card matches the avatar in its dialog. RecommendedCardsSlider runs two coroutines: one reveals
 * its close button after a delay, and one advances pages on a timer. Both read their timing values
 * from the first card only.
 */
package org.zentadex.talk24.ui.roster.components

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RecommendedCard
import kotlin.math.abs

/**
 * Shows one room as a row with an avatar tile, name, optional badge and JID local part. The caller
 * decides which dialog actions exist by passing or omitting callbacks: a null callback hides its
 * row, except Leave, which depends only on isJoined.
 */
@Suppress("FunctionName")
@Composable
fun RoomCard(
    name: String,
    jid: String,
    avatarUrl: String = "",
    isJoined: Boolean = false,
    isBookmarked: Boolean = false,
    isLoading: Boolean = false,
    onJoinChat: (() -> Unit)? = null,
    onJoin: (() -> Unit)? = null,
    onLeave: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    onDetails: (() -> Unit)? = null,
    canViewOccupants: Boolean = false,
    isAudioStage: Boolean = false,
    isLive: Boolean = false,
    onOccupants: (() -> Unit)? = null
) {
    // This is local UI state and is not hoisted. Only a tap on the card sets it to true.
    // Dismissing the dialog, pressing Close or choosing any action sets it back to false.
    var showMenu by remember { mutableStateOf(false) }
    // Gradient colours derived from the room name so each room keeps a stable look
    val colors = remember(name) {
        // The hue depends only on the name, so the same name always gets the same colours. For
        // example, a hash whose absolute value is 725 gives hue 725 % 360 = 5, and the second stop
        // is (5 + 45) % 360 = 50. A hue of 340 wraps its second stop to 25.
        val hue = (abs(name.hashCode()) % 360).toFloat()
        listOf(Color.hsl(hue, 0.5f, 0.45f), Color.hsl((hue + 45) % 360, 0.6f, 0.4f))
    }

    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isLoading) { showMenu = true }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(colors)),
                contentAlignment = Alignment.Center
            ) {
                // The branches are checked in order, so the spinner replaces the avatar image
                // whenever isLoading is true, even if a URL is set.
                when {
                    isLoading -> CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.5.dp
                    )
                    // Any value starting with "http", in any case (this also covers "https"), is
                    // loaded as an image. Every other value falls back to the first letter of the
                    // name over the gradient. An empty name shows no letter.
                    avatarUrl.startsWith("http", ignoreCase = true) -> AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                    else -> Text(
                        name.take(1).uppercase(),
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }

            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        name,
                        color = if (isJoined) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The equaliser badge is drawn only for audio-stage rooms. isLive changes its
                    // colours but never hides it.
                    if (isAudioStage) {
                        Spacer(Modifier.width(8.dp))
                        AudioStageRoomBadge(isLive = isLive)
                    }
                }
                // Show the JID local part only when it differs from the display name
                if (jid.isNotBlank() && jid.substringBefore("@").equals(name, ignoreCase = true).not()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        jid.substringBefore("@"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(22.dp)
            )
        }
    }

    // The dialog has no confirm button. Only the Close text button or a dismiss request close it,
    // apart from the actions themselves.
    if (showMenu) {
        AlertDialog(
            onDismissRequest = { showMenu = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showMenu = false }) { Text(stringResource(R.string.close_button)) }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dialog avatar uses the same name-based gradient as the card tile, at a
                    // larger size.
                    RoomAvatarImage(name = name, avatarUrl = avatarUrl, size = 64.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                        Text(name, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(jid, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    if (onDetails != null) {
                        // Each action hides the dialog first and then runs its callback inside
                        // runCatching. A thrown exception is therefore caught instead of escaping
                        // the click handler. Only the join-chat action logs the failure; the
                        // others discard it.
                        RoomActionButton(Icons.Default.Info, stringResource(R.string.details_button)) { showMenu = false; runCatching(onDetails) }
                    }
                    if (onJoinChat != null) {
                        RoomActionButton(Icons.AutoMirrored.Filled.Message, stringResource(R.string.join_chat_now)) {
                            showMenu = false
                            runCatching(onJoinChat).onFailure { Log.e("RoomCard", "Click action failed", it) }
                        }
                    }
                    // Occupants needs both the permission flag and a callback. Either one alone
                    // leaves the row hidden.
                    if (canViewOccupants && onOccupants != null) {
                        RoomActionButton(Icons.Default.Groups, stringResource(R.string.occupants_cd)) { showMenu = false; runCatching(onOccupants) }
                    }
                    if (isJoined) {
                        // A joined room always gets a Leave row, even when onLeave is null; in
                        // that case tapping it only closes the dialog. Join is offered only to
                        // rooms that are not joined and have a callback.
                        RoomActionButton(Icons.AutoMirrored.Filled.Logout, stringResource(R.string.leave_button)) { showMenu = false; runCatching { onLeave?.invoke() } }
                    } else if (onJoin != null) {
                        // While loading, the row is drawn disabled, and the click also rechecks
                        // isLoading before calling onJoin.
                        RoomActionButton(Icons.AutoMirrored.Filled.Login, stringResource(R.string.join_button), enabled = !isLoading) { showMenu = false; if (!isLoading) runCatching(onJoin) }
                    }
                    // Save appears only for an unbookmarked room with onSave. In every other case
                    // Remove is shown whenever onRemove is given. If onSave is null, Remove can
                    // therefore appear for a room that is not bookmarked.
                    if (onSave != null && !isBookmarked) {
                        RoomActionButton(Icons.Default.BookmarkBorder, stringResource(R.string.save_button)) { showMenu = false; runCatching(onSave) }
                    } else if (onRemove != null) {
                        RoomActionButton(Icons.Default.Bookmark, stringResource(R.string.remove_button)) { showMenu = false; runCatching(onRemove) }
                    }
                }
            }
        )
    }
}

@Composable
fun RoomAvatarImage(
    name: String,
    avatarUrl: String,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp)
) {
    // The hue formula is identical to RoomCard's, which keeps a room's card tile and dialog avatar
    // the same colour.
    val colors = remember(name) {
        val hue = (abs(name.hashCode()) % 360).toFloat()
        listOf(Color.hsl(hue, 0.5f, 0.45f), Color.hsl((hue + 45) % 360, 0.6f, 0.4f))
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(Brush.linearGradient(colors)),
        contentAlignment = Alignment.Center
    ) {
        // The same "http" prefix test as RoomCard decides between the network image and the
        // initial letter.
        if (avatarUrl.startsWith("http", ignoreCase = true)) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Text(
                name.take(1).uppercase(),
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}

@Composable
private fun AudioStageRoomBadge(isLive: Boolean) {
    // A live stage gets a three-stop bright gradient, and an idle stage gets a two-stop muted one.
    val colors = if (isLive) {
        listOf(Color(0xFFFF2E93), Color(0xFFFFD54F), Color(0xFF20E3FF))
    } else {
        listOf(Color(0xFF64748B), Color(0xFF94A3B8))
    }
    Box(
        modifier = Modifier
            .size(width = 34.dp, height = 24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(colors)),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(22.dp)) {
            val barWidth = 3.dp.toPx()
            val gap = 2.dp.toPx()
            // On the 22dp canvas, the bars' left edges sit 5dp apart (3dp bar plus 2dp gap): index
            // 0 at centre minus 5dp, index 1 at the centre, index 2 at centre plus 5dp. Each bar
            // is centred vertically. For example, the live middle bar is 0.86 × 22 ≈ 18.9dp tall
            // with its top at about 1.5dp.
            val baseX = size.width / 2f
            // Three equaliser bars placed around the centre; the middle one is taller when live
            listOf(0.42f, if (isLive) 0.86f else 0.55f, 0.62f).forEachIndexed { index, heightFactor ->
                val barHeight = size.height * heightFactor
                drawRoundRect(
                    color = Color.White.copy(alpha = if (isLive) 0.95f else 0.72f),
                    topLeft = Offset(
                        x = baseX + ((index - 1) * (barWidth + gap)),
                        y = (size.height - barHeight) / 2f
                    ),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(barWidth, barWidth)
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecommendedCardsSlider(
    cards: List<RecommendedCard>,
    onClose: () -> Unit,
    onOpenRoom: (String) -> Unit
) {
    // The page count is supplied as a lambda, so the pager reads the current list size instead of
    // a value fixed at first composition.
    val pagerState = rememberPagerState { cards.size }
    // Lists compare by content, so a new list with the same ids in the same order keeps canClose
    // and the protection timer. Any change in the ids resets both.
    val cardIdsKey = cards.map { it.id }
    var canClose by remember(cardIdsKey) { mutableStateOf(false) }
    // Timing comes from the first card only; the other cards' values are ignored. An empty list
    // falls back to 10 seconds of protection and 5 seconds of autoplay.
    val protectSeconds = cards.firstOrNull()?.protectSeconds ?: 10
    val autoplaySeconds = cards.firstOrNull()?.autoplaySeconds ?: 5
    // The close button stays hidden until the protection period has elapsed
    LaunchedEffect(cardIdsKey) {
        // Zero or a negative value makes the close button available at once. Otherwise it appears
        // after protectSeconds × 1000 ms. The effect is cancelled and restarted if the ids change
        // first.
        canClose = protectSeconds <= 0
        if (protectSeconds > 0) {
            delay(protectSeconds * 1000L)
            canClose = true
        }
    }
    // The loop restarts only when the card count changes. With zero or one card it returns
    // immediately, so no page turns happen. animateScrollToPage suspends until the scroll finishes
    // before the next delay starts.
    LaunchedEffect(cards.size) {
        while (true) {
            if (cards.size <= 1) return@LaunchedEffect
            // The interval is clamped to 3–30 seconds: a value of 1 waits 3000 ms, and a value of
            // 60 waits 30000 ms.
            delay(autoplaySeconds.coerceIn(3, 30) * 1000L)
            // The modulo wraps the last page back to the first: with 3 cards, page 2 advances to
            // (2 + 1) % 3 = 0.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % cards.size)
        }
    }
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // The divisor is clamped to 4–8 and defaults to 5. On an 800dp-tall screen, 800 / 5 = 160dp. A
    // divisor of 7 gives about 114dp, which is raised to the 148dp minimum.
    val heightDivisor = cards.firstOrNull()?.heightDivisor?.coerceIn(4, 8) ?: 5
    val cardHeight = (screenHeight / heightDivisor).coerceAtLeast(148.dp)
    Surface(
        shape = RoundedCornerShape(22.dp),
        tonalElevation = 4.dp,
        shadowElevation = 8.dp,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f),
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                val card = cards[page]
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { onOpenRoom(card.roomJid) },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = card.imageUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    Surface(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            card.hero,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 52.dp, bottom = 12.dp)
                        )
                    }
                }
            }
            // While the protection period runs, the button is absent entirely rather than
            // disabled, so onClose cannot be called.
            if (canClose) {
                FilledIconButton(
                    onClick = onClose,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.78f),
                        contentColor = MaterialTheme.colorScheme.onSurface
                    ),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(34.dp)
                ) {
                    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }
            // A single card shows no page dots, matching the autoplay loop, which also stops at
            // one card.
            if (cards.size > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 58.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // At most eight dots are drawn. The dot whose index equals the current page is
                    // widened from 6dp to 18dp and made more opaque.
                    repeat(cards.size.coerceAtMost(8)) { index ->
                        Box(
                            modifier = Modifier
                                .size(
                                    width = if (index == pagerState.currentPage) 18.dp else 6.dp,
                                    height = 6.dp
                                )
                                .clip(CircleShape)
                                .background(
                                    Color.White.copy(
                                        alpha = if (index == pagerState.currentPage) 0.9f else 0.45f
                                    )
                                )
                        )
                    }
                }
            }
        }
    }
}

/**
 * One full-width action row in the RoomCard dialog. A disabled row is drawn faded and ignores
 * clicks.
 */
@Composable
fun RoomActionButton(
    icon: ImageVector,
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Disabled rows use 38% of the primary colour for the icon and text. copy replaces alpha
    // rather than multiplying it, so the 8% background tint below is the same whether the row is
    // enabled or not.
    val color = MaterialTheme.colorScheme.primary.copy(alpha = if (enabled) 1f else 0.38f)
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = color.copy(alpha = 0.08f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
            Spacer(Modifier.width(12.dp))
            Text(text, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Placeholder for an empty list: a large faint icon above a centred message.
 */
@Composable
fun EmptyRoomsState(
    message: String,
    icon: ImageVector
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
            modifier = Modifier.size(56.dp)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * An error line in the error container colours, padded to line up with the lists below it.
 */
@Composable
fun ErrorMessage(message: String) {
    // Setting contentColor makes the Text below, which sets no colour of its own, draw in
    // onErrorContainer.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}
