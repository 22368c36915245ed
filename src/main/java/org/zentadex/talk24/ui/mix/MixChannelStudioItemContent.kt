/*
 * Renders a (post, media URL) pair as a StudioMediaItem whose click sends post.id to onOpenPost.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class MixChannelStudioItemContent(
    private val items: List<*>,
    private val onOpenPost: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only the Pair type is checked at runtime here, because the element types are erased.
        val item = items[index] as Pair<MixChannelPost, String>
        val (post, mediaUrl) = item
        StudioMediaItem(
            mediaUrl = mediaUrl,
            post = post,
            onClick = { onOpenPost(post.id) },
        )
    }
}
