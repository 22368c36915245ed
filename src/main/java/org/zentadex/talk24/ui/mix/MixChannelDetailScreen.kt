/*
 * Shows one channel's feed as a scrolling list with a header, an optional error row, a loading
 * row, post cards and a closing refresh row, plus a "+" button for users who may post. Four
 * remembered values decide which overlay is open: the composer, the studio, the manage sheet, or
 * the details sheet for a selected post. Picking an item in the studio closes it and scrolls the
 * feed to the matching post card. All data changes leave through the callbacks, and the screen
 * keeps only list position and overlay state.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MixChannelDetailScreen(
    channel: MixChannelItem,
    posts: List<MixChannelPost>,
    isLoading: Boolean,
    canPost: Boolean,
    errorMessage: String?,
    postReactions: Map<String, List<MixPostReaction>>,
    postComments: Map<String, List<MixPostComment>>,
    postSocialLoading: Set<String>,
    isSubscribed: Boolean,
    uploadFile: suspend (File) -> String,
    onRefreshPosts: () -> Unit,
    onToggleFavorite: () -> Unit,
    onLoadPostSocial: (MixChannelPost) -> Unit,
    onSetPostReaction: (MixChannelPost, String) -> Unit,
    onCreatePostComment: (MixChannelPost, String, String?) -> Unit,
    onUpdateChannel: (String, String, String, String, String) -> Unit,
    onCreatePost: (String, String, List<String>, String) -> Unit,
) {
    // The LazyColumn and the studio's onSelect handler share this state, so the handler can scroll
    // the feed.
    val listState = rememberLazyListState()
    // animateScrollToItem is a suspend call and onSelect is a plain callback, so the scroll is
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // These flags are plain remember state, so they are lost when the composable leaves
    // composition or the configuration changes.
    var composerOpen by remember { mutableStateOf(false) }
    var manageOpen by remember { mutableStateOf(false) }
    var studioOpen by remember { mutableStateOf(false) }
    // A non-null value shows the details sheet for that post, and resetting it to null hides the
    // sheet.
    var detailPost by remember { mutableStateOf<MixChannelPost?>(null) }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is always list item 0. canPost is passed in as admin rights and
            // isSubscribed as the favorite flag.
            item {
                MixChannelCompactHeader(
                    channel = channel,
                    isAdmin = canPost,
                    isFavorite = isSubscribed,
                    onToggleFavorite = onToggleFavorite,
                    onOpenStudio = { studioOpen = true },
                    onOpenManage = { manageOpen = true },
                )
            }
            // This row exists only while errorMessage is non-null, which shifts every post card
            // down by one.
            if (errorMessage != null) {
                item {
                    MixChannelInlineInfo(
                        stringResource(R.string.mix_common_error),
                        errorMessage,
                    )
                }
            }
            if (isLoading) item { MixChannelLoadingPlaceholder() }
            // While loading with no posts, only the placeholder shows. The empty card appears
            // after loading ends with an empty list.
            if (!isLoading && posts.isEmpty()) item { MixChannelEmptyFeedCard() }
            // Post ids serve as item keys, and LazyColumn rejects duplicate keys, so each id in
            // posts must be unique.
            itemsIndexed(posts, key = { _, post -> post.id }) { _, post ->
                MixChannelPostCard(
                    post = post,
                    channelAvatarUrl = channel.avatarUrl,
                    onOpen = {
                        detailPost = it
                        onLoadPostSocial(it)
                    },
                )
            }
            // The refresh row always comes last and gets isLoading, so it can reflect an ongoing
            // load.
            item { MixChannelBottomRefresh(isLoading, onRefreshPosts) }
        }

        // Posting is offered only when canPost is true, and the button floats over the list's
        // bottom-right corner.
        if (canPost) {
            FloatingActionButton(
                onClick = { composerOpen = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(18.dp),
            ) {
                Text("+", style = MaterialTheme.typography.headlineMedium)
            }
        }
    }

    if (composerOpen) {
        MixChannelComposerSheet(
            onDismiss = { composerOpen = false },
            uploadFile = uploadFile,
            onCreatePost = onCreatePost,
        )
    }

    // The studio receives the same posts list, so the post ids it returns match the list's keys.
    if (studioOpen) {
        MixChannelStudioSheet(
            channel = channel,
            posts = posts,
            onDismiss = { studioOpen = false },
            onSelect = { postId ->
                studioOpen = false
                val index = posts.indexOfFirst { it.id == postId }
                if (index >= 0) {
                    // Offset past the leading header, error and loading items
                    val leading = 1 + (if (errorMessage != null) 1 else 0) + (if (isLoading) 1 else 0)
                    // Example: with an error shown and no loading row, leading is 2, so the post
                    // at index 3 is list item 5.
                    scope.launch { listState.animateScrollToItem(index + leading) }
                }
            },
        )
    }

    if (manageOpen) {
        // The inner Box gives the manage screen a fixed 620dp height inside the sheet.
        ModalBottomSheet(onDismissRequest = { manageOpen = false }) {
            Box(modifier = Modifier.fillMaxWidth().height(620.dp)) {
                // The trailing lambda forwards the five edited fields to onUpdateChannel in the
                // same order. The member callbacks here do nothing.
                MixChannelManageScreen(
                    channel = channel,
                    members = emptyList(),
                    isSaving = false,
                    uploadFile = uploadFile,
                    onLeaveChannel = {},
                    onChangeMemberRole = { _, _, _ -> },
                    onSetMemberAdmin = { _, _ -> },
                    onRemoveMember = {},
                ) { title, language, category, avatarUrl, topic ->
                    onUpdateChannel(title, language, category, avatarUrl, topic)
                    // The sheet closes as soon as the update is forwarded, without waiting for it
                    // to succeed.
                    manageOpen = false
                }
            }
        }
    }

    // Before the social data loads, orEmpty supplies empty lists, and membership in
    // postSocialLoading marks this post as still loading.
    detailPost?.let { post ->
        MixPostDetailsSheet(
            post = post,
            reactions = postReactions[post.id].orEmpty(),
            comments = postComments[post.id].orEmpty(),
            isLoadingSocial = post.id in postSocialLoading,
            onReact = { reaction -> onSetPostReaction(post, reaction) },
            onComment = { body, parentId -> onCreatePostComment(post, body, parentId) },
            onDismiss = { detailPost = null },
        )
    }
}

/**
 * Lists every media URL from the channel's posts as a tappable card that reports the owning post's
 * id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MixChannelStudioSheet(
    channel: MixChannelItem,
    posts: List<MixChannelPost>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Rebuilt only when posts changes. Duplicates are removed per post, not across posts. Example:
    // post a with mediaUrls [x, y] and a block with [y, z] gives (a,x), (a,y), (a,z).
    val storyItems = remember(posts) {
        posts.flatMap { post ->
            (post.mediaUrls + decodeMixPostBlocks(post.styleJson).flatMap { it.urls })
                .distinct()
                .map { url -> post.id to url }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.mix_channel_studio),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                channel.title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (storyItems.isEmpty()) {
                Text(
                    stringResource(R.string.mix_channel_studio_empty),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Only the first 80 entries are shown, in a plain Column rather than a lazy list.
                storyItems.take(80).forEach { (postId, url) ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(postId) },
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        ),
                    ) {
                        // Shows the text after the last slash, or the whole URL if it has no
                        // slash.
                        Text(
                            text = url.substringAfterLast('/'),
                            modifier = Modifier.padding(12.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Cancel does the same as dismissing the sheet and selects nothing.
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.mix_action_cancel))
            }
        }
    }
}
