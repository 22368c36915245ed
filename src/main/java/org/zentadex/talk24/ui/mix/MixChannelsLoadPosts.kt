package org.zentadex.talk24.ui.mix

import kotlinx.coroutines.CoroutineScope

// Effect body that asks the view model to load the posts of the given channel.
private fun loadPostsEffect(
    viewModel: MixChannelsViewModel,
    channel: MixChannelItem
): suspend CoroutineScope.() -> Unit = {
    viewModel.loadPosts(channel)
}
