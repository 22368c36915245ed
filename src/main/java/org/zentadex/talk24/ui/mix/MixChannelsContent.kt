/*
 * Renders the mix channel list and one channel's post feed with Jetpack Compose, plus small shared
 * pieces: a loading box, a skeleton post card, a pinned topic banner and an info card.
 * MixChannelsList shows exactly one state inside a pull-to-refresh list: loading, error, not
 * configured, an empty tab, or the channel cards. MixChannelDetail stacks optional topic, error,
 * placeholder and empty-state items above the posts. A launched effect then scrolls to either a
 * requested post or the last post, using channelDetailPostOffset to step past those header items,
 * so that helper must stay in step with the items the list emits above the posts. Like and comment
 * counts come from the view model's maps when it holds entries, and the composer sheet closes
 * after forwarding a new post.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.mix.components.MixChannelCard

/**
 * The caller supplies both tab lists already filtered; tab 0 reads channels and any other tab
 * value reads favoriteChannels. favoriteIds only decides each card's favorite flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MixChannelsList(
    state: MixChannelsUiState,
    channels: List<MixChannelItem>,
    favoriteChannels: List<MixChannelItem>,
    favoriteIds: Set<String>,
    selectedTab: Int,
    onToggleFavorite: (MixChannelItem) -> Unit,
    onOpenChannel: (MixChannelItem) -> Unit,
    onRefresh: () -> Unit
) {
    // The refresh indicator follows state.isLoading for every load, so on a first load it shows
    // together with LoadingBlock.
    PullToRefreshBox(
        isRefreshing = state.isLoading,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The first matching branch wins. An error hides the cards even when channels exist.
            // Loading with channels already present falls through, so existing cards stay visible
            // while the pull indicator spins.
            when {
                // This tests state.channels, not the channels parameter, so a filtered empty tab
                // during a reload reaches the empty branches instead.
                state.isLoading && state.channels.isEmpty() -> {
                    item { LoadingBlock() }
                }

                state.error != null -> {
                    item {
                        MixInfoCard(
                            title = stringResource(R.string.mix_channels_error_title),
                            text = state.error.orEmpty(),
                            color = MaterialTheme.colorScheme.errorContainer
                        )
                    }
                }

                // Listing off or public listing off outranks the empty checks, so an unconfigured
                // server never shows the empty-tab texts.
                !state.enabled || !state.publicListing -> {
                    item {
                        MixInfoCard(
                            title = stringResource(R.string.mix_channels_not_configured_title),
                            text = stringResource(R.string.mix_channels_not_configured_text),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh
                        )
                    }
                }

                // For example, selectedTab 2 matches neither empty check and lands in the else
                // branch, which renders favoriteChannels because the tab is not 0.
                selectedTab == 0 && channels.isEmpty() -> {
                    item {
                        MixInfoCard(
                            title = stringResource(R.string.mix_channels_empty_title),
                            text = stringResource(R.string.mix_channels_empty_text),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh
                        )
                    }
                }

                selectedTab == 1 && favoriteChannels.isEmpty() -> {
                    item {
                        MixInfoCard(
                            title = stringResource(R.string.mix_channels_empty_favorites_title),
                            text = stringResource(R.string.mix_channels_empty_favorites_text),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh
                        )
                    }
                }

                else -> {
                    val visibleChannels = if (selectedTab == 0) channels else favoriteChannels
                    // Keys are jids, so every jid must be unique within the visible list; Compose
                    // rejects duplicate keys in a lazy list.
                    items(visibleChannels, key = { it.jid }) { channel ->
                        MixChannelCard(
                            channel = channel,
                            isFavorite = favoriteIds.contains(channel.jid),
                            onToggleFavorite = { onToggleFavorite(channel) },
                            onClick = { onOpenChannel(channel) }
                        )
                    }
                }
            }

            // Appended after every branch, so even a single info card leaves 86dp of empty scroll
            // space below it.
            item { Spacer(modifier = Modifier.height(86.dp)) }
        }
    }
}

/**
 * A fixed 180dp box keeps the centred spinner from collapsing in a lazy list that has no other
 * items.
 */
@Composable
internal fun LoadingBlock() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Takes posts and their loading and error flags as arguments but reads reaction and comment maps
 * from viewModel.state. It also calls the view model directly for refresh and uploads.
 * onCreatePost receives body, kind, media URLs and style JSON in that order.
 */
@Composable
fun MixChannelDetail(
    channel: MixChannelItem,
    posts: List<MixChannelPost>,
    isPostsLoading: Boolean,
    postError: String?,
    targetPostId: String,
    onTargetPostConsumed: () -> Unit,
    onCreatePost: (String, String, List<String>, String) -> Unit,
    showComposer: Boolean,
    onShowComposerChange: (Boolean) -> Unit,
    onOpenPostDetails: (MixChannelPost) -> Unit,
    viewModel: MixChannelsViewModel
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Keyed by jid, so opening another channel resets the flag and that channel gets its own first
    // scroll to the end.
    var autoScrollDone by remember(channel.jid) { mutableStateOf(false) }

    // The effect restarts when the channel, the number of posts or the target changes. Edits that
    // keep posts.size the same do not rerun it.
    LaunchedEffect(channel.jid, posts.size, targetPostId) {
        if (posts.isEmpty()) return@LaunchedEffect
        val cleanTarget = targetPostId.takeIf { it.isNotBlank() }
        // An unknown or blank id yields null, not -1, so the scroll falls back to the last post. A
        // target that has not loaded yet is retried when posts.size changes.
        val targetIndex = cleanTarget
            ?.let { id -> posts.indexOfFirst { it.id == id } }
            ?.takeIf { it >= 0 }
        val scrollIndex = targetIndex ?: posts.lastIndex

        // Without a target post, only the first load scrolls to the end
        if (autoScrollDone && targetIndex == null) return@LaunchedEffect

        // Posts are non-empty here, so the loading argument is always false and the offset counts
        // only the topic and error items. Example: topic set, error shown, scrollIndex 5 gives
        // item 7.
        listState.scrollToItem(scrollIndex + channelDetailPostOffset(channel, postError, isPostsLoading && posts.isEmpty()))
        autoScrollDone = true

        if (targetIndex != null) {
            // Calling onTargetPostConsumed lets the caller clear targetPostId. While it stays set,
            // each change in posts.size finds and opens the post again.
            posts.getOrNull(targetIndex)?.let(onOpenPostDetails)
            onTargetPostConsumed()
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The order topic, then error, then placeholders must match channelDetailPostOffset, or
        // scrolls land on the wrong post.
        if (channel.topic.isNotBlank()) {
            item { MixChannelPinnedTopic(topic = channel.topic) }
        }

        if (!postError.isNullOrBlank()) {
            item {
                MixInfoCard(
                    title = stringResource(R.string.mix_channels_post_error),
                    text = postError,
                    color = MaterialTheme.colorScheme.errorContainer
                )
            }
        }

        if (isPostsLoading && posts.isEmpty()) {
            item {
                // All four placeholders sit inside one item, so the block takes a single list
                // index, matching the +1 in the offset helper.
                repeat(4) {
                    MixPostPlaceholder()
                }
            }
        }

        // Shown only after loading ends with no posts. It can never sit above a post, so the
        // offset helper ignores it.
        if (!isPostsLoading && posts.isEmpty()) {
            item {
                MixInfoCard(
                    title = stringResource(R.string.mix_channels_posts_empty_title),
                    text = stringResource(R.string.mix_channels_posts_empty_text),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh
                )
            }
        }

        // Map sizes win over the post's stored counts. Example: three entries in postReactions for
        // this id give a like count of 3 even if reactionCount is 0. Posts with no map entry keep
        // their stored counts.
        items(posts, key = { it.id }) { post ->
            MixChannelPostCard(
                post = post,
                channelName = channel.title,
                likeCount = state.postReactions[post.id]?.size ?: post.reactionCount,
                commentCount = state.postComments[post.id]?.size ?: post.commentCount,
                onClick = { onOpenPostDetails(post) }
            )
        }

        // Always the last item, after any posts. It reloads through viewModel.loadPosts rather
        // than a caller callback.
        item {
            MixChannelBottomRefresh(
                isLoading = isPostsLoading,
                onRefresh = { viewModel.loadPosts(channel) }
            )
        }
    }

    // Composed outside the LazyColumn and only while showComposer is true. Creating a post
    // forwards the values first and then asks the caller to hide the sheet.
    if (showComposer) {
        MixChannelComposerSheet(
            onDismiss = { onShowComposerChange(false) },
            onUploadFile = viewModel::uploadFile,
            onCreatePost = { body, kind, mediaUrls, styleJson ->
                onCreatePost(body, kind, mediaUrls, styleJson)
                onShowComposerChange(false)
            }
        )
    }
}

// Number of list items shown above the first post
private fun channelDetailPostOffset(channel: MixChannelItem, postError: String?, isPostsLoading: Boolean): Int {
    // The topic adds one, a non-blank error adds one, and the loading flag adds one for the
    // placeholder block. Example: topic set, no error, loading gives 2.
    var offset = if (channel.topic.isNotBlank()) 1 else 0
    if (!postError.isNullOrBlank()) offset++
    return if (isPostsLoading) offset + 1 else offset
}

/**
 * A static skeleton made of a circular avatar, two short header bars and two body lines, all
 * painted with one shared gradient.
 */
@Composable
internal fun MixPostPlaceholder() {
    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f)
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Built once per composition and reused by every bar. The lighter middle stop at 0.48
            // alpha gives each shape a soft band, and nothing animates it.
            val line = Brush.horizontalGradient(
                colors = listOf(
                    MaterialTheme.colorScheme.surfaceVariant,
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f),
                    MaterialTheme.colorScheme.surfaceVariant
                )
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(line)
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(
                        modifier = Modifier
                            .width(180.dp)
                            .height(11.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(line)
                    )
                    Box(
                        modifier = Modifier
                            .width(120.dp)
                            .height(10.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(line)
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(line)
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .height(10.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(line)
            )
        }
    }
}

@Composable
fun MixChannelPinnedTopic(
    topic: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before fillMaxWidth and the 4dp inset, so it cannot cancel
    // them.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.28f),
        border = BorderStroke(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    imageVector = Icons.Default.PushPin,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary
                )

                Spacer(modifier = Modifier.width(6.dp))

                Text(
                    text = stringResource(R.string.mix_channels_pinned_topic),
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // The topic is centred under the label and wraps freely, with no line limit.
            Text(
                text = topic,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Tints the card with the given colour at 0.82 alpha. A null or blank text drops the body line, so
 * an empty error string from orEmpty shows the title alone.
 */
@Composable
internal fun MixInfoCard(title: String, text: String? = null, color: Color) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.82f))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            if (!text.isNullOrBlank()) {
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
