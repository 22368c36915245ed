/*
 * Renders the comment at a lazy-list index as a thread, taking its replies from a map keyed by
 * comment id and writing the chosen reply target into shared state.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class CommentThreadItem(
    private val items: List<MixPostComment>,
    private val commentThreads: Pair<MixPostComment?, Map<String, List<MixPostComment>>>,
    private val replyTo: MutableState<MixPostComment?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val comment = items[index]
        MixCommentThread(
            comment = comment,
            replies = commentThreads.second[comment.id].orEmpty(),
            onReply = remember { { reply: MixPostComment -> replyTo.value = reply } },
        )
    }
}
