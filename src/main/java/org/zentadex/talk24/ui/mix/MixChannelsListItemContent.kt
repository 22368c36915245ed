/*
 * Renders one channel card of a lazy list by index, marks it as a favorite when its jid is in the
 * given set, and forwards taps to the open and favorite callbacks.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zentadex.talk24.ui.mix.components.MixChannelCard

@Suppress("ktlint:standard:function-naming")
class MixChannelsListItemContent(
    private val items: List<MixChannelItem>,
    private val favoriteIds: Set<String>,
    private val onToggleFavorite: (MixChannelItem) -> Unit,
    private val onOpenChannel: (MixChannelItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
        MixChannelCard(
            channel = channel,
            isFavorite = channel.jid in favoriteIds,
            onToggleFavorite = { onToggleFavorite(channel) },
            onClick = { onOpenChannel(channel) },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
