/*
 * Renders a channel post as a rounded card with a header of channel icon and author name, a
 * content area, and a row of reaction, comment and share chips. Content comes from the blocks
 * decoded out of `styleJson` when that list is non-empty; otherwise it falls back to the plain
 * `body` as HTML, invite cards pulled from that body, and the legacy media grid. Each block is
 * drawn by `MixPostBlockView` by type, with colours parsed by `toComposeColor` and theme colours
 * as fallback. Animated text blocks run an infinite transition whose progress drives
 * `animatedOffset`. Sharing builds a plain-text send intent opened through the system chooser.
 */
package org.zentadex.talk24.ui.mix

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.components.HtmlText

/**
 * `likeCount` and `commentCount` only change how the chips look; tapping the card, the reactions
 * chip or the comments chip all call the same `onClick` with the whole post.
 */
@Composable
/**
 * Renders a Mix channel post with its blocks, media, reactions, comments, and share
 * affordances.
 */
fun MixChannelPostCard(
    post: MixChannelPost,
    modifier: Modifier = Modifier,
    channelName: String = "",
    likeCount: Int = 0,
    commentCount: Int = 0,
    onClick: (MixChannelPost) -> Unit = {}
) {
    // Decoding is remembered against `styleJson` alone, so it reruns only when that string
    // changes; an empty result sends rendering down the legacy body-and-media path below.
    val blocks = remember(post.styleJson) { decodeMixPostBlocks(post.styleJson) }
    // The context is read here during composition because `LocalContext` cannot be read inside the
    // share chip's non-composable click lambda.
    val context = LocalContext.current
    // The shadow and the card use the same 24dp rounded shape so the tinted shadow follows the
    // card's outline.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(24.dp),
                spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
            )
            .clickable { onClick(post) },
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.4f))
    ) {
        // The background fades from the surface colour to a nearly transparent primary container,
        // giving only a faint tint toward the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.04f))))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Surface(
                        modifier = Modifier.size(42.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.8f),
                        shadowElevation = 4.dp,
                        border = BorderStroke(1.5.dp, Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary)))
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // The size passed to `ChannelIcon` matches the 42dp surface that
                            // frames it.
                            ChannelIcon(42, channelName)
                        }
                    }
                }
                Column(
                    modifier = Modifier.padding(start = 12.dp).weight(1f),
                    verticalArrangement = Arrangement.Center
                ) {
                    // Shows the part of `authorJid` before "@"; `substringBefore` returns the
                    // whole string when there is no "@", so "alice@host" and "alice" both show
                    // "alice".
                    Text(
                        text = post.authorJid.substringBefore("@"),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Black
                    )

                }
            }

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // An empty block list means the post has no structured layout, so the raw body and
                // media URLs are shown instead.
                if (blocks.isEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (post.body.isNotBlank()) {
                            // Stripping markers is remembered per body so it does not rerun on
                            // every recomposition.
                            val cleanBody = remember(post.body) {
                                post.body.withoutMixInviteMarkers()
                            }
                            // A body that holds only invite markers becomes blank after stripping,
                            // so no empty HTML view is added and only the invite cards appear.
                            if (cleanBody.isNotBlank()) {
                                HtmlText(
                                    html = cleanBody,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            // The cards are built from the raw body, not `cleanBody`, because
                            // invite extraction works on the text that still contains the markers.
                            MixPostInviteCards(post.body)
                        }
                        // Media is placed outside the blank-body check, so a post with media but
                        // no text still shows its grid.
                        MixLegacyMediaGrid(post.mediaUrls)
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Blocks render in list order, so the order produced by decoding is the
                        // order on screen.
                        blocks.forEach { block -> MixPostBlockView(block) }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Neither this chip nor the comments chip changes any count itself; both forward
                // the post to the card's `onClick`.
                PostActionItem(
                    count = likeCount,
                    emptyIcon = Icons.Outlined.FavoriteBorder,
                    filledIcon = Icons.Filled.Favorite,
                    label = stringResource(R.string.mix_channel_reactions),
                    color = androidx.compose.ui.graphics.Color(0xFFFF5252), // Red
                    onClick = { onClick(post) }
                )

                PostActionItem(
                    count = commentCount,
                    emptyIcon = Icons.Outlined.ChatBubbleOutline,
                    filledIcon = Icons.Filled.ChatBubble,
                    label = stringResource(R.string.mix_channel_comments),
                    color = androidx.compose.ui.graphics.Color(0xFF2196F3), // Blue
                    onClick = { onClick(post) }
                )

                // The count is fixed at 0, so this chip always shows its label in the neutral
                // colour; both icon slots hold the same share icon for that reason.
                PostActionItem(
                    count = 0,
                    emptyIcon = Icons.Filled.IosShare,
                    filledIcon = Icons.Filled.IosShare,
                    label = stringResource(R.string.mix_channels_share),
                    color = androidx.compose.ui.graphics.Color(0xFF4CAF50), // Green
                    onClick = { shareMixPost(context, post) }
                )
            }
        }
    }
}

/**
 * Any count above zero switches the chip to the filled icon, the accent colour, a black-weight
 * number in place of the label; zero or a negative count shows the outline icon and the label in
 * the neutral colour.
 */
@Composable
private fun PostActionItem(
    count: Int,
    emptyIcon: androidx.compose.ui.graphics.vector.ImageVector,
    filledIcon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    color: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    // The chip background and border are the accent colour at 6% and 12% alpha, so each chip stays
    // lightly tinted even when its count is zero.
    Surface(
        onClick = onClick,
        modifier = Modifier.height(36.dp),
        shape = RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.06f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.12f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = if (count > 0) filledIcon else emptyIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (count > 0) color else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = if (count > 0) count.toString() else label,
                style = MaterialTheme.typography.labelMedium,
                color = if (count > 0) color else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (count > 0) FontWeight.Black else FontWeight.Bold
            )
        }
    }
}

@Composable
/** Renders one decoded Mix post block with the visual treatment for its block type. */
fun MixPostBlockView(block: MixPostBlock, modifier: Modifier = Modifier) {
    when (block.type) {
        // Only "h1" and "h3" pick their own styles; any other level, including "h2" or an empty
        // one, gets `titleLarge`. A colour string that fails to parse falls back to the theme
        // primary.
        MixPostBlockType.Title -> Text(
            block.text,
            modifier = modifier.fillMaxWidth(),
            style = when (block.level) {
                "h1" -> MaterialTheme.typography.headlineSmall
                "h3" -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleLarge
            },
            fontWeight = FontWeight.ExtraBold,
            color = block.color.toComposeColor(MaterialTheme.colorScheme.primary)
        )
        MixPostBlockType.Text -> Text(
            block.text,
            modifier = modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge,
            color = block.color.toComposeColor(MaterialTheme.colorScheme.onSurface),
        )
        // For invite blocks the handle travels in the block's `text` field.
        MixPostBlockType.ChannelInvite -> MixChannelInviteCard(
            channelHandle = block.text,
            modifier = modifier.fillMaxWidth()
        )
        MixPostBlockType.RoomInvite -> MixRoomInviteTile(block.text, modifier.fillMaxWidth())
        // Image blocks pass every URL to the grid, while the video, audio and PDF cases below use
        // only the first URL.
        MixPostBlockType.Images -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MixImageGrid(block.urls)
            if (block.caption.isNotBlank()) Text(
                block.caption,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        MixPostBlockType.Video -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // `firstOrNull` means a video block with no URLs shows only its caption, or nothing
            // when the caption is blank.
            block.urls.firstOrNull()?.let { MixVideoPlayer(it) }
            if (block.caption.isNotBlank()) Text(
                block.caption,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        MixPostBlockType.Audio -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            block.urls.firstOrNull()?.let { MixAudioPlayer(it) }
            if (block.caption.isNotBlank()) Text(
                block.caption,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        MixPostBlockType.Pdf -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The PDF tile gets a localized kind label alongside the first URL.
            block.urls.firstOrNull()?.let { MixPdfTile(it, stringResource(R.string.mix_channels_kind_pdf)) }
            if (block.caption.isNotBlank()) Text(
                block.caption,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The divider builds its own modifier, so the `modifier` passed to this function has no
        // effect on it.
        MixPostBlockType.Divider -> HorizontalDivider(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
        )
        // The cycle length is 24000 ms divided by `speed` clamped to 1..20, with a 900 ms floor:
        // speed 1 or less gives 24000 ms, speed 10 gives 2400 ms, and speed 30 is clamped to 20
        // and gives 1200 ms. `Restart` jumps progress back to 0 after each pass, so the text snaps
        // back to its start position.
        MixPostBlockType.AnimatedText -> {
            val transition = rememberInfiniteTransition(label = "mix-animated-text")
            val progress by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = maxOf(24_000 / block.speed.coerceIn(1, 20), 900), easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "mix-animated-text-progress"
            )
            // The block colour, or the theme tertiary colours as fallback, is used at 16% alpha
            // for the fill and 10% for the border.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = block.color.toComposeColor(MaterialTheme.colorScheme.tertiaryContainer).copy(alpha = 0.16f),
                border = BorderStroke(1.dp, block.color.toComposeColor(MaterialTheme.colorScheme.tertiary).copy(alpha = 0.10f))
            ) {
                // The lambda form of `offset` reads `progress` during placement, so each animation
                // frame moves the text without recomposing it; text longer than four lines is cut
                // with an ellipsis.
                Text(
                    block.text,
                    modifier = Modifier
                        .padding(14.dp)
                        .offset { block.animatedOffset(progress) },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = block.color.toComposeColor(MaterialTheme.colorScheme.tertiary),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** Slides the text up to 160px either way along the block's direction; horizontal unless "up" or "down". */
private fun MixPostBlock.animatedOffset(progress: Float): IntOffset {
    // `shift` runs linearly from 160 at progress 0 to -160 at progress 1; for example progress
    // 0.25 gives 80 and progress 0.5 gives 0.
    val shift = (160f - progress * 160f * 2f).roundToInt()
    // Vertical travel is a third of the horizontal one using integer division, so 160 becomes 53.
    // "up" moves from y=53 to y=-53, which is upward on screen. "ltr" negates `shift` and moves
    // from x=-160 to x=160, left to right. Any other value moves right to left.
    return when (direction) {
        "up" -> IntOffset(0, shift / 3)
        "down" -> IntOffset(0, -shift / 3)
        "ltr" -> IntOffset(-shift, 0)
        else -> IntOffset(shift, 0)
    }
}

/**
 * Extraction is remembered per body, and the early return emits nothing at all when no invites are
 * found, so no empty column takes space.
 */
@Composable
private fun MixPostInviteCards(body: String) {
    val invites = remember(body) { extractMixInvites(body) }
    if (invites.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        invites.forEach { invite ->
            when (invite.kind) {
                // Each invite becomes a channel card or a room tile by its kind, in extraction
                // order.
                InviteKind.Channel -> MixChannelInviteCard(channelHandle = invite.handle)
                InviteKind.Room -> MixRoomInviteTile(invite.handle)
            }
        }
    }
}

@Composable
fun MixChannelInviteCard(channelHandle: String, modifier: Modifier = Modifier) {
    // The handle is normalized with the channel-service domain given as the default, and the
    // result is remembered per raw handle.
    val normalizedHandle = remember(channelHandle) {
        normalizeMixInviteHandle(channelHandle, "mix.messenger.example")
    }
    // Uses the part before "@" as the short name; if that part is blank, as in a handle that
    // starts with "@", the whole normalized handle is used instead.
    val localHandle = normalizedHandle.substringBefore("@").ifBlank { normalizedHandle }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.34f),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.18f)
        ),
        shadowElevation = 1.dp
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.16f),
                        shape = RoundedCornerShape(14.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Campaign,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.tertiary
                )
            }
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = stringResource(R.string.mix_channel_invitation_title),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                    fontWeight = FontWeight.Black
                )
                // The short name with an "@" prefix is shown as the title, and the full normalized
                // handle is shown below it; both are cut to one line.
                Text(
                    text = "@$localHandle",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = normalizedHandle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun MixRoomInviteTile(handle: String, modifier: Modifier = Modifier) {
    // Room handles are normalized with the conference domain as the default instead of the channel
    // domain used by `MixChannelInviteCard`.
    val normalizedHandle = remember(handle) {
        normalizeMixInviteHandle(handle, "conference.messenger.example")
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.38f),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f)
        ),
        shadowElevation = 1.dp
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.16f),
                        shape = RoundedCornerShape(14.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Groups,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.secondary
                )
            }
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = stringResource(R.string.room_invitation_title),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Black
                )
                // Unlike the channel card, the room tile shows only the full normalized handle
                // with no short-name line.
                Text(
                    text = normalizedHandle,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

private fun shareMixPost(context: Context, post: MixChannelPost) {
    // Both IDs are URI-encoded, so characters such as "/" or spaces in a channel or post ID cannot
    // split or break the path segments.
    val postUrl = "https://messenger.example/channel/${Uri.encode(post.channelId)}/post/${Uri.encode(post.id)}"
    // The excerpt drops invite markers, falls back to the channel ID when nothing is left, and is
    // cut to its first 260 characters.
    val excerpt = post.body.withoutMixInviteMarkers()
        .ifBlank { post.channelId }
        .take(260)
    // The format arguments are the author name without its domain, then the excerpt, then the
    // link, in that order.
    val body = context.getString(
        R.string.mix_channel_share_post_text,
        post.authorJid.substringBefore("@"),
        excerpt,
        postUrl
    )
    // The intent is plain text with the channel ID as both its title and subject, and the composed
    // message as its text.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TITLE, post.channelId)
        putExtra(Intent.EXTRA_SUBJECT, post.channelId)
        putExtra(Intent.EXTRA_TEXT, body)
    }
    // Wrapping the intent in a chooser shows the app picker with the localized share label as its
    // title.
    context.startActivity(
        Intent.createChooser(intent, context.getString(R.string.mix_channels_share))
    )
}

/**
 * Strips one leading "#" and parses the rest as hex. Six digits get an opaque alpha added, so
 * "FF0000" becomes 0xFFFF0000; eight digits are used as ARGB as they are, so "80FF0000" is
 * half-transparent red. Other lengths return the fallback. Non-hex text makes `toLong` throw, and
 * `runCatching` turns that into the fallback too.
 */
private fun String.toComposeColor(fallback: Color): Color =
    runCatching {
        val normalized = removePrefix("#")
        val value = normalized.toLong(16)
        when (normalized.length) {
            // 0xFF000000 does not fit in an Int, so it is a Long literal, and `or` sets the alpha
            // byte above the 24 parsed colour bits.
            6 -> Color(0xFF000000 or value)
            8 -> Color(value)
            else -> fallback
        }
    }.getOrDefault(fallback)
