/*
 * Shows one channel post in a bottom sheet with its reaction counts, a threaded comment list and a
 * composer for new comments or replies. MixPostDetailsSheet derives reaction counts and comment
 * threads from the lists it is given, then hands each top-level comment and its replies to
 * MixCommentThread, which draws each one through MixCommentRow. Tapping a row's reply button sets
 * the sheet's replyTo state, which shows as a banner above the text field. Sending passes the text
 * and the target's id to onComment. Reactions and comments are never changed here: onReact and
 * onComment only report the user's actions, and updated lists must come back in from the caller.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.R

/**
 * Sheet for a single post. Derived values are recomputed only when the reactions or comments
 * arguments change, since they are used as remember keys. All user actions go out through the
 * three callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MixPostDetailsSheet(
    post: MixChannelPost,
    reactions: List<MixPostReaction>,
    comments: List<MixPostComment>,
    isSending: Boolean,
    onReact: (String) -> Unit,
    onComment: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Draft text of the composer; it is emptied after each send.
    var text by remember { mutableStateOf("") }
    // Comment the next send answers; null means the comment is posted at top level and an empty
    // parent id is sent.
    var replyTo by remember { mutableStateOf<MixPostComment?>(null) }
    // Counts per reaction id, e.g. reactions "like", "like", "fire" give {like=2, fire=1}.
    val reactionCounts = remember(reactions) {
        reactions.groupingBy { it.reaction }.eachCount()
    }
    // Comments whose parent is in the list are shown nested in their top-level comment's thread;
    // all others are top-level.
    val (topComments, repliesByParent) = remember(comments) {
        // Holds every comment's own id; it decides whether a comment's parentId points at a
        // comment present in this list.
        val parentIds = comments.map { it.id }.toSet()
        // With duplicate ids, associateBy keeps the last comment for each id.
        val commentsById = comments.associateBy { it.id }
        // Replies are grouped by the top-level comment their parent chain leads to, so a reply to
        // a reply stays in the thread; one whose parent is absent keeps its raw parentId. Only
        // groups keyed by a top-level id are ever read.
        val replies = comments
            .filter { it.parentId.isNotBlank() }
            .groupBy { reply ->
                generateSequence(commentsById[reply.parentId]) { commentsById[it.parentId] }
                    .take(comments.size).lastOrNull()?.id ?: reply.parentId
            }
        // Example: A has a blank parent, B's parent is A, C's parent is B and D's parent "X" is
        // absent. Top is A and D, and the walk from C goes B then A, so B and C are both grouped
        // under A. The take bound caps that walk at the list size, so a loop of parent ids cannot
        // run forever.
        val top = comments.filter { it.parentId.isBlank() || !parentIds.contains(it.parentId) }
        top to replies
    }
    // Swiping the sheet away, tapping outside it and the close button all end in onDismiss; the
    // sheet never hides itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // Bottom padding equal to the keyboard inset keeps the composer above the on-screen
        // keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding())
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.mix_channel_post_details),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Black
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
            // weight(1f) gives the list all height left over, so the composer Surface below stays
            // pinned at the bottom while the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp, 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    // likeCount is the total of all reactions of every kind, and commentCount
                    // includes replies as well as top-level comments.
                    MixChannelPostCard(
                        post = post,
                        likeCount = reactions.size,
                        commentCount = comments.size
                    )
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            stringResource(R.string.mix_channel_reactions),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One chip per option, even at zero. A chip is selected whenever
                            // anyone has used that reaction, not only the current user. Reactions
                            // whose id matches no option get no chip but still count in likeCount
                            // and the name line.
                            mixReactionOptions().forEach { option ->
                                val count = reactionCounts[option.id] ?: 0
                                FilterChip(
                                    selected = count > 0,
                                    onClick = { onReact(option.id) },
                                    label = { Text("${option.icon} $count") },
                                    shape = RoundedCornerShape(12.dp)
                                )
                            }
                        }
                        if (reactions.isNotEmpty()) {
                            // First five reactors by the part of their JID before "@"; with seven
                            // reactions this reads "a, b, c, d, e...", with no separator before
                            // the ellipsis.
                            Text(
                                text = reactions.take(5).joinToString(", ") { it.userJid.substringBefore("@") } +
                                    if (reactions.size > 5) "..." else "",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                item {
                    HorizontalDivider()
                }
                item {
                    Text(
                        stringResource(R.string.mix_channel_comments),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                if (comments.isEmpty()) {
                    item {
                        Text(
                            stringResource(R.string.mix_channel_no_comments),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    // Keys are comment ids, so ids among top-level comments must be distinct, as
                    // LazyColumn requires unique keys. Replies are looked up by the top-level id
                    // they were grouped under.
                    items(topComments, key = { it.id }) { comment ->
                        MixCommentThread(
                            comment = comment,
                            replies = repliesByParent[comment.id].orEmpty(),
                            onReply = { replyTo = it }
                        )
                    }
                }
                item {
                    Spacer(Modifier.height(8.dp))
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 4.dp,
                shadowElevation = 8.dp
            ) {
                Column {
                    // The banner appears only while a reply target is set; its close button clears
                    // the target but keeps the draft.
                    replyTo?.let { target ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                stringResource(
                                    R.string.mix_channel_replying_to,
                                    target.userJid.substringBefore("@")
                                ),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                            IconButton(onClick = { replyTo = null }, modifier = Modifier.size(16.dp)) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    }
                    Row(modifier = Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                        // Input is cut to 1600 characters, so pasting longer text keeps only its
                        // first 1600.
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it.take(1600) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(20.dp),
                            maxLines = 4,
                            placeholder = { Text(stringResource(R.string.mix_channel_comment_placeholder)) }
                        )
                        Spacer(Modifier.width(8.dp))
                        // onComment gets the untrimmed text before the draft and target are
                        // cleared; reversing the order would send an empty string and no parent.
                        // The button stays disabled for blank text or while a send is in progress.
                        IconButton(
                            onClick = { onComment(text, replyTo?.id ?: ""); text = ""; replyTo = null },
                            enabled = text.isNotBlank() && !isSending,
                            colors = IconButtonDefaults.iconButtonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary
                            )
                        ) {
                            // A spinner replaces the send icon while isSending is true.
                            if (isSending) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            else Icon(Icons.AutoMirrored.Filled.Send, null)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a top-level comment and then its replies one level deep, indented and tinted. A reply to a
 * reply sits in the same flat list, in the order the replies were passed in.
 */
@Composable
internal fun MixCommentThread(
    comment: MixPostComment,
    replies: List<MixPostComment>,
    onReply: (MixPostComment) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MixCommentRow(comment = comment, onReply = onReply)
        replies.forEach { reply ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Fixed indent that sets replies off from the top-level comment.
                Spacer(Modifier.width(42.dp))
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.38f)
                ) {
                    // compact shrinks the avatar for replies, and the padding keeps text off the
                    // tinted surface's edges.
                    MixCommentRow(
                        comment = reply,
                        onReply = onReply,
                        compact = true,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                }
            }
        }
    }
}

/**
 * One comment: a round avatar showing the first letter of the JID's local part, e.g. "alice@host"
 * gives "A" beside the name "alice". If that local part is empty, the avatar stays blank.
 */
@Composable
private fun MixCommentRow(
    comment: MixPostComment,
    onReply: (MixPostComment) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Avatar is 28dp in compact mode and 36dp otherwise.
        Surface(
            modifier = Modifier.size(if (compact) 28.dp else 36.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    comment.userJid.substringBefore("@").take(1).uppercase(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    comment.userJid.substringBefore("@"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
                // The reply label depends only on a non-blank parentId, so a top-level comment
                // whose parent is not in the list still shows it.
                if (comment.parentId.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        stringResource(R.string.mix_channel_comment_reply),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp
                    )
                }
            }
            Text(
                comment.body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Passes this very comment up as the reply target. For a nested reply the new
            // comment's parent is that reply, and the grouping walk still files it under the same
            // top-level thread.
            TextButton(
                onClick = { onReply(comment) },
                modifier = Modifier.heightIn(min = 32.dp),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(stringResource(R.string.mix_channel_comment_reply))
            }
        }
    }
}
