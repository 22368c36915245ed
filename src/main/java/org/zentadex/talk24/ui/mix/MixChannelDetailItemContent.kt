/*
 * Renders one post of a channel detail list by index, requests the post's social data once per
 * post id, and shows a card with its reaction and comment counts.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

@Suppress("ktlint:standard:function-naming")
class MixChannelDetailItemContent(
    private val items: List<MixChannelPost>,
    private val state: State<MixChannelsUiState>,
    private val viewModel: MixChannelsViewModel,
    private val channel: MixChannelItem,
    private val onOpenPostDetails: (post: MixChannelPost) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val post = items[index]

        // Trigger lazy loading when this item becomes visible
        LaunchedEffect(post.id) {
            // The request is skipped when either map already holds this post, so a post that
            // scrolls back into view is not loaded again.
            if (!state.value.postReactions.containsKey(post.id) &&
                !state.value.postComments.containsKey(post.id)
            ) {
                viewModel.loadPostSocial(post)
            }
        }

        val avatarUrl = channel.avatarUrl
        // Loaded lists take priority over the post's own counts; for example, three stored
        // reactions show 3 whatever post.reactionCount holds.
        val reactionCount = state.value.postReactions[post.id]?.size ?: post.reactionCount
        val commentCount = state.value.postComments[post.id]?.size ?: post.commentCount
        MixChannelPostCard(
            post = post,
            likeCount = reactionCount,
            commentCount = commentCount,
            onClick = { onOpenPostDetails(post) },
        )
    }
}
