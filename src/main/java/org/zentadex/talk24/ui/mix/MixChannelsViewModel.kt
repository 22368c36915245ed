/*
 * Drives the channel screens by running ad-hoc commands through XmppManager and publishing the
 * results in a single MixChannelsUiState flow. Each action launches a coroutine in viewModelScope,
 * wraps the remote calls in runCatching, and writes either the parsed result or an error message
 * back to _state. Actions that change data then trigger a reload: refresh for changes to the
 * channel list, and loadPosts, loadPostSocial or loadMembers for narrower ones. The host is read
 * from the settings snapshot on every call, with "xmpp.example" used when it is blank. Failures
 * from refresh, createChannel and toggleFavorite go into error, and the other actions report
 * theirs through postError.
 */
package org.zentadex.talk24.ui.mix

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.data.XmppManager

class MixChannelsViewModel(
    internal val xmppManager: XmppManager
) : ViewModel() {
    /**
     * Starts with isLoading true so the screen shows loading before the first refresh finishes.
     * Most writes read _state.value, copy it and assign it back. A copy taken after a suspension
     * therefore builds on whatever other coroutines wrote in the meantime.
     */
    internal val _state = MutableStateFlow(MixChannelsUiState(isLoading = true))
    val state: StateFlow<MixChannelsUiState> = _state.asStateFlow()

    init {
        // The channel list starts loading as soon as the view model is built, so callers need not
        // call refresh first.
        refresh()
    }

    /**
     * Runs three commands in sequence: settings status, public channel list and favorites. If any
     * of them throws, the whole refresh fails and none of the partial results are written. Each
     * setting falls back to a default when it is missing or does not parse. For example,
     * toBooleanStrictOrNull accepts only "true" or "false", so a value of "TRUE" gives null and
     * enabled becomes true. A max_channels_per_user of "abc" becomes 3, and a blank creation_mode
     * becomes "admin".
     */
    fun refresh() {
        viewModelScope.launch {
            // Clears the previous error so that a stale message does not stay on screen while the
            // reload runs.
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching {
                val snapshot = xmppManager.currentSettingsSnapshot()
                val host = snapshot.host.ifBlank { "xmpp.example" }
                val statusForm = xmppManager.executeAdHocCommand(host, "talk24-mix/status")
                val form = xmppManager.executeAdHocCommand(host, "talk24-mix/public")
                val favoritesForm = xmppManager.executeAdHocCommand(host, "talk24-mix/favorites")
                // Only the first value of each status field is read by the lookups below.
                val values = mixFormValues(statusForm)
                // The copy is taken only after all three commands return, so it builds on the
                // latest state rather than on the state from when the refresh started.
                _state.value.copy(
                    isLoading = false,
                    channels = parseMixChannels(form),
                    favoriteIds = parseMixFavorites(favoritesForm),
                    enabled = values["enabled"]?.firstOrNull()?.toBooleanStrictOrNull() ?: true,
                    creationMode = values["creation_mode"]?.firstOrNull().orEmpty().ifBlank { "admin" },
                    monthlyPrice = values["monthly_price"]?.firstOrNull()?.toLongOrNull() ?: 0L,
                    xpRequired = values["xp_required"]?.firstOrNull()?.toLongOrNull() ?: 0L,
                    maxChannelsPerUser = values["max_channels_per_user"]?.firstOrNull()?.toLongOrNull() ?: 3L,
                    publicListing = values["public_listing"]?.firstOrNull()?.toBooleanStrictOrNull() ?: true
                )
            }.onSuccess {
                // Fields not passed above keep their current values, so the selection, posts,
                // social data and command messages survive a successful refresh.
                _state.value = it
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    /**
     * Wraps the suspending loader in viewModelScope so that UI code can call it without a
     * coroutine.
     */
    fun loadPosts(channel: MixChannelItem) {
        viewModelScope.launch { loadMixChannelPosts(channel) }
    }

    /**
     * Convenience overload that posts plain html with no media and an empty style.
     */
    fun createPost(channel: MixChannelItem, body: String) {
        createPost(
            channel = channel,
            body = body,
            kind = "html",
            mediaUrls = emptyList(),
            styleJson = ""
        )
    }

    /**
     * Sends the new channel's fields to the host as single-valued answers. It sets isLoading but
     * does not clear an earlier error first.
     */
    fun createChannel(
        title: String,
        id: String,
        category: String,
        language: String,
        avatarUrl: String
    ) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            runCatching {
                val snapshot = xmppManager.currentSettingsSnapshot()
                val host = snapshot.host.ifBlank { "xmpp.example" }
                xmppManager.executeAdHocCommand(
                    host,
                    "talk24-mix/create",
                    mapOf(
                        "title" to listOf(title),
                        "id" to listOf(id),
                        "category" to listOf(category),
                        "language" to listOf(language),
                        "avatar_url" to listOf(avatarUrl)
                    )
                )
            }.onSuccess {
                // refresh resets isLoading itself, both when it starts and when it ends, so the
                // flag set above stays on until the reloaded list arrives.
                refresh()
            }.onFailure { throwable ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = throwable.message
                    )
                }
            }
        }
    }

    fun createPost(
        channel: MixChannelItem,
        body: String,
        kind: String,
        mediaUrls: List<String>,
        styleJson: String
    ) {
        val trimmedBody = body.trim()
        val cleanMediaUrls = mediaUrls.map { it.trim() }.filter { it.startsWith("http://") || it.startsWith("https://") }
        if (trimmedBody.isBlank() && cleanMediaUrls.isEmpty()) return
        viewModelScope.launch {
            // Clears an earlier post error before the new attempt.
            _state.value = _state.value.copy(postError = null)
            runCatching {
                val snapshot = xmppManager.currentSettingsSnapshot()
                val host = snapshot.host.ifBlank { "xmpp.example" }
                // Joins the part of lastUsername before the first "@" to the current host, so any
                // domain already stored in the username is replaced. currentUserJid and isOwner
                // build the JID the same way.
                val actorJid = snapshot.lastUsername.substringBefore("@") + "@" + host
                // The host is passed explicitly so that it comes from the same snapshot as
                // actorJid. Because the node starts with talk24-mix/, executeMixCommand tries only
                // the host and does not use channel.jid.
                executeMixCommand(
                    preferredJid = channel.jid,
                    host = host,
                    node = "talk24-mix/post-create",
                    answers = mapOf(
                        "actor_jid" to listOf(actorJid),
                        "channel_id" to listOf(channel.id),
                        "service" to listOf(channel.service),
                        "body" to listOf(trimmedBody),
                        "kind" to listOf(kind.ifBlank { "html" }),
                        "media_urls" to cleanMediaUrls,
                        "style_json" to listOf(styleJson)
                    )
                )
            }.onSuccess {
                // Reloads the channel's posts so the new post appears.
                loadPosts(channel)
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    postError = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    /**
     * postSocialLoading acts as a per-post guard, so repeated calls for the same post are ignored
     * while a load is in progress. The id is removed on both success and failure, which lets a
     * later call retry.
     */
    fun loadPostSocial(post: MixChannelPost) {
        if (_state.value.postSocialLoading.contains(post.id)) return
        viewModelScope.launch {
            // The id is added before the first suspension, so the guard is in place before any
            // network call starts.
            _state.value = _state.value.copy(postSocialLoading = _state.value.postSocialLoading + post.id)
            runCatching {
                val snapshot = xmppManager.currentSettingsSnapshot()
                val host = snapshot.host.ifBlank { "xmpp.example" }
                // Reactions and comments are fetched one after the other. A failure in either one
                // discards both.
                val reactionsForm = xmppManager.executeAdHocCommand(
                    host,
                    "talk24-mix/reactions",
                    mapOf("post_id" to listOf(post.id))
                )
                val commentsForm = xmppManager.executeAdHocCommand(
                    host,
                    "talk24-mix/comments",
                    mapOf("post_id" to listOf(post.id))
                )
                // Pairs the two parsed lists so that onSuccess can destructure them into reactions
                // and comments.
                parseMixReactions(reactionsForm) to parseMixComments(commentsForm)
            }.onSuccess { (reactions, comments) ->
                val current = _state.value
                // Adding a pair to each map replaces only the entry for this post and leaves the
                // cached entries for other posts untouched.
                _state.value = current.copy(
                    postSocialLoading = current.postSocialLoading - post.id,
                    postReactions = current.postReactions + (post.id to reactions),
                    postComments = current.postComments + (post.id to comments),
                    postError = null
                )
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    postSocialLoading = _state.value.postSocialLoading - post.id,
                    postError = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    /**
     * The reaction is trimmed and lowercased, and a blank reaction is ignored before any coroutine
     * starts.
     */
    fun setReaction(post: MixChannelPost, reaction: String) {
        val normalizedReaction = reaction.trim().lowercase()
        if (normalizedReaction.isBlank()) return
        viewModelScope.launch {
            runCatching {
                val actorJid = currentUserJid()
                // Uses the cached reactions from the last loadPostSocial. If the post has none
                // cached, existing is null, the null-safe equals returns false, and the reaction
                // is sent as enabled. For example, if the cached reaction is "like" and the user
                // sends "Like", it normalizes to "like" and enabled becomes false.
                val reactions = _state.value.postReactions[post.id].orEmpty()
                val existing = reactions.firstOrNull { it.userJid.equals(actorJid, ignoreCase = true) }?.reaction
                // Sending the current reaction again removes it.
                val enabled = !existing.equals(normalizedReaction, ignoreCase = true)
                // The host comes from executeMixCommand's default parameter. The preferredJid
                // built from channelId and service is not tried for this node.
                executeMixCommand(
                    preferredJid = post.channelId + "@" + post.service,
                    node = "talk24-mix/reaction-set",
                    answers = mapOf(
                        "post_id" to listOf(post.id),
                        "reaction" to listOf(normalizedReaction),
                        "enabled" to listOf(enabled.toString())
                    )
                )
            }.onSuccess {
                // Reloads reactions and comments so the counts match the server.
                loadPostSocial(post)
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    postError = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    /**
     * The body is trimmed and capped at 1,600 characters, then sent as a multi-valued field with
     * one value per line. parentId is sent unchanged and is empty by default.
     */
    fun createComment(post: MixChannelPost, body: String, parentId: String = "") {
        val cleanBody = body.trim().take(1_600)
        if (cleanBody.isBlank()) return
        viewModelScope.launch {
            runCatching {
                executeMixCommand(
                    preferredJid = post.channelId + "@" + post.service,
                    node = "talk24-mix/comment-create",
                    answers = mapOf(
                        "post_id" to listOf(post.id),
                        "parent_id" to listOf(parentId),
                        "body" to cleanBody.lines()
                    )
                )
            }.onSuccess {
                loadPostSocial(post)
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    postError = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    /**
     * Favorites are tracked locally by channel.jid, but the server receives channel.id and
     * service.
     */
    fun toggleFavorite(channel: MixChannelItem) {
        viewModelScope.launch {
            // previous is the entire favorites set captured before the change, and that whole set
            // is what a failure restores.
            val previous = _state.value.favoriteIds
            val enabled = !previous.contains(channel.jid)
            // Update optimistically; the previous set is restored on failure.
            val optimistic = if (enabled) previous + channel.jid else previous - channel.jid
            _state.value = _state.value.copy(favoriteIds = optimistic)
            // A successful call writes nothing back and triggers no reload, so the optimistic set
            // remains in place.
            runCatching {
                val snapshot = xmppManager.currentSettingsSnapshot()
                val host = snapshot.host.ifBlank { "xmpp.example" }
                xmppManager.executeAdHocCommand(
                    host,
                    "talk24-mix/favorite-set",
                    mapOf(
                        "channel_id" to listOf(channel.id),
                        "service" to listOf(channel.service),
                        "favorite" to listOf(enabled.toString())
                    )
                )
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    favoriteIds = previous,
                    error = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    /**
     * Passing enabled as false sends the same command as an unsubscribe. A refresh follows success
     * so that the channel list reflects the change.
     */
    fun subscribeChannel(channel: MixChannelItem, enabled: Boolean = true) {
        viewModelScope.launch {
            _state.value = _state.value.copy(postError = null)
            runCatching {
                executeMixCommand(
                    preferredJid = channel.jid,
                    node = "talk24-mix/subscribe",
                    answers = mapOf(
                        "channel_id" to listOf(channel.id),
                        "service" to listOf(channel.service),
                        "enabled" to listOf(enabled.toString())
                    )
                )
            }.onSuccess {
                refresh()
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    postError = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    fun loadMembers(channel: MixChannelItem) {
        viewModelScope.launch { loadMixChannelMembers(channel) }
    }

    /**
     * A target that is blank after trimming is ignored. The permissions list is sent as a
     * multi-valued field and may be empty.
     */
    fun setChannelAdmin(channel: MixChannelItem, targetJid: String, permissions: List<String>, enabled: Boolean) {
        val cleanTargetJid = targetJid.trim()
        if (cleanTargetJid.isBlank()) return
        viewModelScope.launch {
            runCatching {
                executeMixCommand(
                    preferredJid = channel.jid,
                    node = "talk24-mix/admin-set",
                    answers = mapOf(
                        "channel_id" to listOf(channel.id),
                        "service" to listOf(channel.service),
                        "target_jid" to listOf(cleanTargetJid),
                        "permissions" to permissions,
                        "enabled" to listOf(enabled.toString())
                    )
                )
            }.onSuccess {
                // Reloads the members so the change is shown.
                loadMembers(channel)
            }.onFailure { throwable ->
                _state.value = _state.value.copy(postError = throwable.message ?: throwable.javaClass.simpleName)
            }
        }
    }

    /**
     * A target that is blank after trimming is ignored. The members list is reloaded after success
     * so the ban state is shown.
     */
    fun setChannelBan(channel: MixChannelItem, targetJid: String, banned: Boolean) {
        val cleanTargetJid = targetJid.trim()
        if (cleanTargetJid.isBlank()) return
        viewModelScope.launch {
            runCatching {
                executeMixCommand(
                    preferredJid = channel.jid,
                    node = "talk24-mix/ban-set",
                    answers = mapOf(
                        "channel_id" to listOf(channel.id),
                        "service" to listOf(channel.service),
                        "target_jid" to listOf(cleanTargetJid),
                        "banned" to listOf(banned.toString())
                    )
                )
            }.onSuccess {
                loadMembers(channel)
            }.onFailure { throwable ->
                _state.value = _state.value.copy(postError = throwable.message ?: throwable.javaClass.simpleName)
            }
        }
    }

    /**
     * Success triggers a full refresh because ownerJid, which isOwner compares against, comes from
     * the channel list.
     */
    fun transferOwner(channel: MixChannelItem, newOwnerJid: String) {
        val cleanOwnerJid = newOwnerJid.trim()
        if (cleanOwnerJid.isBlank()) return
        viewModelScope.launch {
            runCatching {
                executeMixCommand(
                    preferredJid = channel.jid,
                    node = "talk24-mix/owner-transfer",
                    answers = mapOf(
                        "channel_id" to listOf(channel.id),
                        "service" to listOf(channel.service),
                        "new_owner_jid" to listOf(cleanOwnerJid)
                    )
                )
            }.onSuccess {
                refresh()
            }.onFailure { throwable ->
                _state.value = _state.value.copy(postError = throwable.message ?: throwable.javaClass.simpleName)
            }
        }
    }

    /**
     * The title is trimmed and capped at 120 characters, and a blank title cancels the update. The
     * status is always sent as "active", and the request's owner_jid is taken from the channel as
     * it currently stands.
     */
    fun updateChannelProfile(channel: MixChannelItem, title: String, language: String, category: String, avatarUrl: String, topic: String) {
        val cleanTitle = title.trim().take(120)
        if (cleanTitle.isBlank()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(postError = null)
            runCatching {
                executeMixCommand(
                    preferredJid = channel.jid,
                    node = "talk24-mix/update",
                    answers = mapOf(
                        "owner_jid" to listOf(channel.ownerJid),
                        "channel_id" to listOf(channel.id),
                        "title" to listOf(cleanTitle),
                        "language" to listOf(normalizeMixLanguage(language)),
                        "category" to listOf(normalizeMixCategory(category)),
                        "status" to listOf("active"),
                        "avatar_url" to listOf(avatarUrl.trim()),
                        "topic" to topic.lines()
                    )
                )
            }.onSuccess {
                // Patches the local copy instead of refreshing. Language and category are
                // normalized the same way as in the request so the two agree. The topic is sent as
                // untrimmed lines but stored locally in trimmed form.
                val updated = channel.copy(
                    title = cleanTitle,
                    language = normalizeMixLanguage(language),
                    category = normalizeMixCategory(category),
                    avatarUrl = avatarUrl.trim(),
                    topic = topic.trim()
                )
                // Replaces the channel whose jid matches and leaves every other channel unchanged.
                _state.value = _state.value.copy(
                    channels = _state.value.channels.map { if (it.jid == channel.jid) updated else it },
                    postError = null
                )
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    postError = throwable.message ?: throwable.javaClass.simpleName
                )
            }
        }
    }

    /**
     * Runs synchronously against the settings snapshot and compares case-insensitively with the
     * stored ownerJid. Its result is only as current as the last refresh.
     */
    fun isOwner(channel: MixChannelItem): Boolean {
        val snapshot = xmppManager.currentSettingsSnapshot()
        val host = snapshot.host.ifBlank { "xmpp.example" }
        val ownUsername = snapshot.lastUsername.substringBefore("@")
        return channel.ownerJid.equals("$ownUsername@$host", ignoreCase = true)
    }

    suspend fun uploadFile(file: File): String = xmppManager.uploadFile(file)

    /**
     * Builds a list of targets and returns the first successful result. Nodes that start with
     * talk24-mix/ are sent only to the host. Other nodes try preferredJid first and then the host,
     * and distinct collapses the two when they are equal.
     */
    private suspend fun executeMixCommand(
        preferredJid: String?,
        node: String,
        answers: Map<String, List<String>>,
        host: String = xmppManager.currentSettingsSnapshot().host.ifBlank { "xmpp.example" }
    ): DataForm {
        // Nodes of the talk24-mix service are only tried on the host.
        val candidates = if (node.startsWith("talk24-mix/")) {
            listOf(host)
        } else buildList {
            if (!preferredJid.isNullOrBlank()) add(preferredJid)
            add(host)
        }.distinct()
        // Keeps the most recent failure so it can be rethrown once every target has failed.
        var lastError: Throwable? = null
        for (candidate in candidates) {
            try {
                return xmppManager.executeAdHocCommand(candidate, node, answers)
            } catch (error: Throwable) {
                lastError = error
                // A warning is logged only when a non-host target fails, because the host is the
                // last target tried.
                if (candidate != host) {
                    Log.w("MixViewModel", "$node on $candidate failed, falling back to $host: ${error.message}")
                }
            }
        }
        throw lastError ?: IllegalStateException("MIX command failed: $node")
    }

    /**
     * Builds the JID that setReaction compares against the cached reactions' userJid.
     */
    private fun currentUserJid(): String {
        val snapshot = xmppManager.currentSettingsSnapshot()
        val host = snapshot.host.ifBlank { "xmpp.example" }
        return snapshot.lastUsername.substringBefore("@") + "@" + host
    }
}
