/*
 * Holds the immutable state of the mix channels screen: the channel list and favorites,
 * String-keyed maps of posts, members, reactions and comments, sets of keys still loading, error
 * texts and channel-creation settings.
 */
package org.zentadex.talk24.ui.mix

/**
 * Every field has a default, so an empty constructor gives an enabled, not-loading state with
 * admin creation mode and no data.
 */
data class MixChannelsUiState(
  val isLoading: Boolean = false,
  val channels: List<MixChannelItem> = emptyList(),
  val favoriteIds: Set<String> = emptySet(),
  val posts: Map<String, List<MixChannelPost>> = emptyMap(),
  val members: Map<String, List<MixChannelMember>> = emptyMap(),
  val membersLoading: Set<String> = emptySet(),
  val postsLoading: Set<String> = emptySet(),
  val postReactions: Map<String, List<MixPostReaction>> = emptyMap(),
  val postComments: Map<String, List<MixPostComment>> = emptyMap(),
  val postSocialLoading: Set<String> = emptySet(),
  val postError: String? = null,
  val enabled: Boolean = true,
  val creationMode: String = "admin",
  val monthlyPrice: Long = 0,
  val xpRequired: Long = 0,
  val maxChannelsPerUser: Long = 3,
  val publicListing: Boolean = true,
  val error: String? = null,
)
