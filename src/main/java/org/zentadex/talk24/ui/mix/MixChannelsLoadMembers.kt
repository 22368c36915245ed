/*
 * Loads a MIX channel's member list by running an ad-hoc command on the account's server and
 * merging the result into the view model state. The channel JID stays in membersLoading while the
 * call runs and is removed on both success and failure.
 */
package org.zentadex.talk24.ui.mix

internal suspend fun MixChannelsViewModel.loadMixChannelMembers(channel: MixChannelItem) {
    val key = channel.jid
    _state.value = _state.value.copy(membersLoading = _state.value.membersLoading + key)
    val result = runCatching {
        // A blank configured host falls back to chat.example.
        val server = xmppManager.currentSettingsSnapshot().host.ifBlank { "chat.example" }
        val values = mapOf("channel_id" to listOf(channel.id), "service" to listOf(channel.service))
        val form = xmppManager.executeAdHocCommand(server, "talk24-mix/members", values)
        parseMixMembers(form)
    }
    result.onSuccess { members ->
        _state.value = _state.value.copy(
            members = _state.value.members + (key to members),
            membersLoading = _state.value.membersLoading - key,
            error = null,
        )
    }.onFailure { ex: Throwable ->
        _state.value = _state.value.copy(
            membersLoading = _state.value.membersLoading - key,
            error = ex.message ?: ex::class.java.simpleName,
        )
    }
}
