/*
 * Shows a list of channels and, once one is selected, that channel's posts, profile, studio and
 * management views, all drawn from the view model's state. The channel list is filtered in stages:
 * first by the UI language, then by the chosen category, then by the search text, and favorites
 * are taken from that filtered result. Local flags choose the nested view, and the back button
 * clears them one at a time. An optional channel id from outside opens that channel once it has
 * loaded. Every action is passed to the view model, and selecting a post opens a details sheet on
 * top of the screen.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.mix.components.mixChannelCategoryLabel

@Composable
fun MixChannelsScreen(
  viewModel: MixChannelsViewModel,
  initialChannelId: String? = null,
  initialText: String? = null,
  onChannelDepthChanged: (Boolean) -> Unit = {},
) {
  // The UI state is collected with lifecycle awareness, so collection pauses while the screen's
  // lifecycle is below STARTED.
  val uiState by viewModel.state.collectAsStateWithLifecycle()
  val configuration = LocalConfiguration.current
  // The primary locale's language code is used, for example "de" for a German locale, and it is
  // then reduced to one of the languages that channels are grouped by.
  val language = configuration.locales[0].language
  val uiLanguage = normalizedUiLanguage(language)
  // These values use rememberSaveable, so the tab, search, category and composer state survive
  // activity recreation.
  var tabIndex by rememberSaveable { mutableIntStateOf(0) }
  var searchQuery by rememberSaveable { mutableStateOf("") }
  var category by rememberSaveable { mutableStateOf("all") }
  var studioTab by rememberSaveable { mutableIntStateOf(0) }
  var showPostComposer by rememberSaveable { mutableStateOf(false) }
  var isSearching by rememberSaveable { mutableStateOf(false) }
  var showMenu by rememberSaveable { mutableStateOf(false) }
  // Keyed on both inputs, so a new initial channel or initial text resets the draft to the new
  // text, or to "" when initialText is null.
  var postDraft by rememberSaveable(initialChannelId, initialText) { mutableStateOf(initialText ?: "") }
  // These use plain remember, so the selected channel, the selected post and the nested-view flags
  // reset whenever the composition is recreated, unlike the saveable values above.
  var selectedChannel by remember { mutableStateOf<MixChannelItem?>(null) }
  var selectedPost by remember { mutableStateOf<org.zentadex.talk24.ui.mix.MixChannelPost?>(null) }
  var showProfile by remember { mutableStateOf(false) }
  var showManage by remember { mutableStateOf(false) }
  var showStudio by remember { mutableStateOf(false) }
  // Set once the channel requested from outside has been opened, so it opens only once.
  var initialChannelOpened by remember(initialChannelId) { mutableStateOf(false) }
  // The selection is looked up again by jid in the latest channel list, so updated titles and ids
  // show up. If the channel is no longer in the list, the stored selection is still shown.
  val activeChannel =
    selectedChannel?.let { selected -> uiState.channels.firstOrNull { it.jid == selected.jid } ?: selected }

  // Keyed on jid, so the parent is told true when a channel opens, true again when the view
  // switches straight to another channel, and false when it returns to the list.
  LaunchedEffect(activeChannel?.jid) {
    onChannelDepthChanged(activeChannel != null)
  }

  // The filters are chained remember blocks, and each one recomputes only when its input list or
  // its own criterion changes. Channels whose language differs from the normalized UI language
  // never appear.
  val languageChannels = remember(uiState.channels, uiLanguage) {
    uiState.channels.filter { it.language == uiLanguage }
  }
  val categoryChannels = remember(languageChannels, category) {
    // "all" is the sentinel for no category filter. It matches every channel, while any other
    // value must equal the channel's category exactly.
    languageChannels.filter { category == "all" || it.category == category }
  }
  // The query is trimmed and lowercased, so "  News " becomes "news", and a blank query keeps
  // every channel.
  val query = searchQuery.trim().lowercase()
  val searchChannels = remember(categoryChannels, query) {
    // A channel matches when its lowercased title, its id, or its category key contains the query.
    // A blank category is searched as "general", so "gen" finds uncategorized channels.
    categoryChannels.filter { item ->
      query.isBlank() ||
        item.title.lowercase().contains(query) ||
        item.id.lowercase().contains(query) ||
        categoryLabelKey(item.category).contains(query)
    }
  }
  // Favorites come from the already filtered list, so the language, category and search filters
  // also narrow the favorites tab.
  val favoriteChannels = remember(searchChannels, uiState.favoriteIds) {
    searchChannels.filter { uiState.favoriteIds.contains(it.jid) }
  }

  // Opens the channel requested from outside once the channel list contains it
  LaunchedEffect(initialChannelId, uiState.channels) {
    // Only fills an empty selection, once per requested id, matching the id case-insensitively.
    // Rerunning on each list change lets it succeed once the channel loads; after that, a list
    // change does not open it again over the user's choice.
    val id = initialChannelId?.trim().orEmpty()
    // An id that is blank after trimming does nothing, and so does a non-blank id that is not yet
    // in the list. The flag stays false in both cases, so a later list update can still open the
    // channel.
    if (id.isNotBlank() && activeChannel == null && !initialChannelOpened) {
      uiState.channels.firstOrNull { it.id.equals(id, ignoreCase = true) }?.let {
        selectedChannel = it
        initialChannelOpened = true
      }
    }
  }

  // The top bar stacks the app bar and, on the list only, the tab row in one shadowed column.
  Scaffold(
    topBar = {
      Column(
        modifier =
          Modifier
            .background(MaterialTheme.colorScheme.surface)
            .shadow(2.dp),
      ) {
        TopAppBar(
          title = {
            if (isSearching && activeChannel == null) {
              TextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.mix_channels_search)) },
                trailingIcon = {
                  IconButton(onClick = { isSearching = false; searchQuery = "" }) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.action_close))
                  }
                },
                singleLine = true,
                colors =
                  TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                  ),
              )
            } else {
              Column {
                // The manage heading takes precedence, then the list title when no channel is
                // open, and otherwise the channel title.
                Text(
                  when {
                    showManage -> stringResource(R.string.mix_channels_manage_channel)
                    activeChannel == null -> stringResource(R.string.mix_channels_title)
                    else -> activeChannel.title
                  },
                  fontWeight = FontWeight.ExtraBold,
                  overflow = TextOverflow.Ellipsis,
                  maxLines = 1,
                  modifier = Modifier.clickable(enabled = activeChannel != null) {
                    showProfile = true
                  },
                )
                // Under the management heading the subtitle shows the channel title; in the other
                // channel views it shows the channel id.
                activeChannel?.let { channel ->
                  Text(
                    text = if (showManage) channel.title else channel.id,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                  )
                }
              }
            }
          },
          navigationIcon = {
            if (activeChannel != null) {
              // Back removes one layer per press, in the order manage, studio, profile, channel.
              // Manage and studio are opened from the profile, which leaves showProfile set. So
              // from profile → studio, the first press shows the profile again and the second
              // press shows the posts.
              IconButton(
                onClick = {
                  when {
                    showManage -> showManage = false
                    showStudio -> showStudio = false
                    showProfile -> showProfile = false
                    else -> selectedChannel = null
                  }
                }
              ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
              }
            }
          },
          actions = {
            if (activeChannel == null) {
              // Search and the category filter are offered only on the public tab. The refresh
              // button below appears on both list tabs.
              if (tabIndex == 0) {
                if (!isSearching) {
                  IconButton(onClick = { isSearching = true }) {
                    Icon(Icons.Default.Search, contentDescription = stringResource(R.string.mix_channels_search))
                  }
                }
                // The Box anchors the dropdown menu to the overflow button, so the menu opens at
                // that button.
                Box(contentAlignment = Alignment.TopStart) {
                  IconButton(
                    onClick = { showMenu = true },
                    modifier = Modifier.size(34.dp),
                  ) {
                    Box(
                      modifier = Modifier.size(18.dp),
                      contentAlignment = Alignment.Center,
                    ) {
                      Icon(
                        Icons.Default.MoreVert,
                        contentDescription = stringResource(R.string.mix_channels_filter),
                        modifier = Modifier.size(16.dp),
                      )
                    }
                  }
                  DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(
                      text = { Text(stringResource(R.string.mix_channels_filter_all)) },
                      onClick = {
                        category = "all"
                        showMenu = false
                      },
                      leadingIcon = { Icon(Icons.Default.Menu, contentDescription = null, modifier = Modifier.size(18.dp)) },
                    )
                    // There is one menu entry per known category id, each with that category's
                    // icon. Choosing an entry sets the filter and closes the menu.
                    MixChannelCategories.ids.forEach { id ->
                      DropdownMenuItem(
                        text = { Text(mixChannelCategoryLabel(id)) },
                        onClick = {
                          category = id
                          showMenu = false
                        },
                        leadingIcon = { Icon(MixChannelCategories.getIcon(id), contentDescription = null, modifier = Modifier.size(18.dp)) },
                      )
                    }
                  }
                }
              }
              // On the list, refresh reloads the channels; inside a channel, it reloads only the
              // posts of the active channel.
              IconButton(onClick = viewModel::refresh) {
                Icon(Icons.Default.Refresh, contentDescription = null)
              }
            } else {
              IconButton(onClick = { viewModel.loadPosts(activeChannel) }) {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.mix_channels_refresh_posts))
              }
            }
          },
        )
        // The tabs exist only on the list. tabIndex is saveable, so the chosen tab comes back
        // after leaving a channel.
        if (activeChannel == null) {
          TabRow(
            selectedTabIndex = tabIndex,
            modifier = Modifier.height(44.dp),
            containerColor = Color.Transparent,
            divider = {},
          ) {
            Tab(
              selected = tabIndex == 0,
              onClick = { tabIndex = 0 },
              text = {
                Text(
                  stringResource(R.string.mix_channels_tab_public),
                  fontSize = 13.sp,
                  fontWeight = if (tabIndex == 0) FontWeight.Bold else FontWeight.Normal,
                )
              },
            )
            Tab(
              selected = tabIndex == 1,
              onClick = { tabIndex = 1 },
              text = {
                Text(
                  stringResource(R.string.mix_channels_tab_favorites),
                  fontSize = 13.sp,
                  fontWeight = if (tabIndex == 1) FontWeight.Bold else FontWeight.Normal,
                )
              },
            )
          }
        }
      }
    },
    floatingActionButton = {
      if (activeChannel != null && !showProfile && viewModel.isOwner(activeChannel)) {
        FloatingActionButton(onClick = { showPostComposer = true }) {
          Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.mix_channels_new_post))
        }
      }
    },
  ) { padding ->
    Box(
      modifier =
        Modifier
          .padding(padding)
          .fillMaxSize()
          .background(
            brush =
              Brush.verticalGradient(
                listOf(
                  MaterialTheme.colorScheme.background,
                  MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.14f),
                  MaterialTheme.colorScheme.background,
                ),
              ),
          ),
    ) {
      if (activeChannel != null) {
        // Keyed on jid, so posts load each time a channel becomes active, including when the same
        // channel is reopened from the list, but not when moving between its nested views.
        LaunchedEffect(activeChannel.jid) {
          viewModel.loadPosts(activeChannel)
        }
        // Posts, members and loading flags are read per channel jid from the state maps, and a
        // missing entry is treated as empty.
        val channelPosts = uiState.posts[activeChannel.jid] ?: emptyList()
        // The view is chosen with the same precedence the back button uses, so the screen that is
        // drawn is always the one that back closes first.
        if (showManage) {
          val members = uiState.members[activeChannel.jid] ?: emptyList()
          val membersLoading = uiState.membersLoading.contains(activeChannel.jid)
          MixChannelManageScreen(
            item = activeChannel,
            members = members,
            membersLoading = membersLoading,
            uploadFile = viewModel::uploadFile,
            onLoadMembers = { viewModel.loadMembers(activeChannel) },
            onSetAdmin = { target, permissions, enabled ->
              viewModel.setChannelAdmin(activeChannel, target, permissions, enabled)
            },
            onSetBan = { target, enabled ->
              viewModel.setChannelBan(activeChannel, target, enabled)
            },
            onTransferOwner = { target ->
              viewModel.transferOwner(activeChannel, target)
            },
            onSave = { title, language, category, avatarUrl, topic ->
              viewModel.updateChannelProfile(activeChannel, title, language, category, avatarUrl, topic)
              showManage = false
            },
          )
        } else if (showStudio) {
          MixChannelStudioScreen(
            posts = channelPosts,
            selectedTab = studioTab,
            onOpenPost = { _ ->
              showStudio = false
              showProfile = false
            },
          )
        } else if (showProfile) {
          MixChannelProfileScreen(
            item = activeChannel,
            posts = channelPosts,
            isOwner = viewModel.isOwner(activeChannel),
            isFavorite = uiState.favoriteIds.contains(activeChannel.jid),
            onToggleFavorite = {
              viewModel.toggleFavorite(activeChannel)
              viewModel.subscribeChannel(activeChannel, !uiState.favoriteIds.contains(activeChannel.jid))
            },
            onManage = { showManage = true },
            onOpenStudio = { tab ->
              studioTab = tab
              showStudio = true
            },
            onBack = { showProfile = false },
          )
        } else {
          // postDraft, seeded from initialText, is passed as the target post id. Clearing it when
          // the detail view reports it consumed means it is applied only once.
          MixChannelDetail(
            channel = activeChannel,
            posts = channelPosts,
            isPostsLoading = uiState.postsLoading.contains(activeChannel.jid),
            postError = uiState.postError,
            targetPostId = postDraft,
            onTargetPostConsumed = { postDraft = "" },
            onCreatePost = { body, kind, mediaUrls, styleJson ->
              viewModel.createPost(activeChannel, body, kind, mediaUrls, styleJson)
            },
            showComposer = showPostComposer,
            onShowComposerChange = { showPostComposer = it },
            onOpenPostDetails = { post ->
              selectedPost = post
              viewModel.loadPostSocial(post)
            },
            viewModel = viewModel,
          )
        }
      } else {
        // The list gets both the searched channels and their favorite subset, and the selected tab
        // decides which one is shown. Toggling a favorite here does not call subscribeChannel,
        // unlike on the profile.
        MixChannelsList(
          state = uiState,
          channels = searchChannels,
          favoriteChannels = favoriteChannels,
          favoriteIds = uiState.favoriteIds,
          selectedTab = tabIndex,
          onToggleFavorite = { channel -> viewModel.toggleFavorite(channel) },
          onOpenChannel = { selectedChannel = it },
          onRefresh = viewModel::refresh,
        )
      }
    }
  }
  // The sheet is placed outside the Scaffold, so it is layered over whichever view is showing. Its
  // reactions, comments and sending state are looked up by post id, and a missing entry means
  // empty or not sending.
  selectedPost?.let { post ->
    MixPostDetailsSheet(
      post = post,
      reactions = uiState.postReactions[post.id] ?: emptyList(),
      comments = uiState.postComments[post.id] ?: emptyList(),
      isSending = uiState.postSocialLoading.contains(post.id),
      onReact = { reaction -> viewModel.setReaction(post, reaction) },
      onComment = { body, parentId -> viewModel.createComment(post, body, parentId) },
      onDismiss = { selectedPost = null },
    )
  }
}

/**
 * Only "ar" and "de" are kept, compared case-insensitively. Every other code, such as "fr",
 * becomes "en", so only channels tagged with one of these three languages can be listed.
 */
private fun normalizedUiLanguage(language: String): String =
  when (language.lowercase()) {
    "ar" -> "ar"
    "de" -> "de"
    else -> "en"
  }

/**
 * Produces the lowercased key used only for search matching. "News" becomes "news", and a blank or
 * whitespace-only category becomes "general".
 */
private fun categoryLabelKey(category: String): String {
  val normalized = category.lowercase()
  return if (normalized.isBlank()) "general" else normalized
}
