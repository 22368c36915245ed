/*
 * Fetches a MIX channel's posts through the same ad-hoc command flow as the member loader and
 * stores the parsed posts under the channel JID. Unlike that loader, it clears error as soon as
 * loading starts, so an old message disappears while the request runs.
 */
package org.zentadex.talk24.ui.mix

internal suspend fun MixChannelsViewModel.loadMixChannelPosts(channel: MixChannelItem) {
    val key = channel.jid
    _state.value = _state.value.copy(postsLoading = _state.value.postsLoading + key, error = null)
    val result = runCatching {
        val server = xmppManager.currentSettingsSnapshot().host.ifBlank { "chat.example" }
        val values = mapOf("channel_id" to listOf(channel.id), "service" to listOf(channel.service))
        val form = xmppManager.executeAdHocCommand(server, "talk24-mix/posts", values)
        parseMixPosts(form)
    }
    // On success, any earlier posts stored for that JID are replaced in the map.
    result.onSuccess { posts ->
        _state.value = _state.value.copy(
            posts = _state.value.posts + (key to posts),
            postsLoading = _state.value.postsLoading - key,
            error = null,
        )
    }.onFailure { ex: Throwable ->
        _state.value = _state.value.copy(
            postsLoading = _state.value.postsLoading - key,
            error = ex.message ?: ex::class.java.simpleName,
        )
    }
}
