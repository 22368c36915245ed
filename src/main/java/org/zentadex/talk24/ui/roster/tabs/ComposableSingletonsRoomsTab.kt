/*
 * Holds the rooms tab's Compose content as lambdas in a singleton object, so each one is created
 * once and the same instance is reused. One lambda draws nothing. The others are lazy-list items
 * that pass EmptyRoomsState a localized message and a matching icon for each empty room list.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R
import org.zentadex.talk24.ui.roster.components.EmptyRoomsState

internal object ComposableSingletonsRoomsTab {
  // Renders nothing.
  internal val roomsTabPlaceholder: @Composable (() -> Unit) =
    @Composable {
    }

  /**
   * Each empty-state item differs only in its string resource and icon, so a new case needs just
   * another such pair.
   */
  internal val noRoomsJoinedItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
      EmptyRoomsState(stringResource(R.string.no_rooms_joined), Icons.Default.Groups)
    }

  internal val noSavedRoomsItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
      EmptyRoomsState(stringResource(R.string.no_saved_rooms), Icons.Default.Bookmark)
    }

  internal val audioStageNoRoomsItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
      EmptyRoomsState(stringResource(R.string.audio_stage_no_rooms), Icons.Default.GraphicEq)
    }
}
