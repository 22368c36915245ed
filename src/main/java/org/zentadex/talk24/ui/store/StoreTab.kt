/*
 * Defines the store's tabs, each pairing an icon with a localized title that is resolved during
 * composition. String keys are turned into tabs through fromKey, which folds many aliases onto one
 * tab. Once a tab is chosen, it supplies both the icon and the title for display.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

/**
 * The declaration order is the ordinal order that `entries` and `values()` follow, so it fixes the
 * order of any tab list built from them.
 */
enum class StoreTab(val icon: ImageVector) {
  Entry(Icons.Filled.Campaign),
  Rooms(Icons.Filled.MeetingRoom),
  Audit(Icons.Filled.Security),
  Games(Icons.Filled.SportsEsports),
  AudioStage(Icons.Filled.Mic),
  Email(Icons.Filled.Email),
  Channels(Icons.Filled.DynamicFeed),
  Anonymous(Icons.Filled.BlurOn),
  Ads(Icons.Filled.Stars),
  Active(Icons.Filled.CheckCircle);

  /**
   * This can only be called from composable code because stringResource reads the current
   * resources. The exhaustive when stops a new tab from compiling until it has a title.
   */
  @Composable
  fun title(): String = when (this) {
    Entry -> stringResource(R.string.store_entry_products_title)
    Rooms -> stringResource(R.string.store_room_products_title)
    Audit -> stringResource(R.string.store_audit_products_title)
    Games -> stringResource(R.string.store_room_games_products_title)
    AudioStage -> stringResource(R.string.store_audio_stage_products_title)
    Email -> stringResource(R.string.store_email_products_title)
    Channels -> stringResource(R.string.store_channels_products_title)
    Anonymous -> stringResource(R.string.store_anonymous_products_title)
    Ads -> stringResource(R.string.store_ad_products_title)
    Active -> stringResource(R.string.store_active_subscriptions_title)
  }

  companion object {
    /**
     * Keys must match exactly, including case. For example, "room_ludo_wheel" gives Games and
     * "mix" gives Channels. Any other key, such as "Rooms", "entry" or "", falls to Entry, so this
     * never throws.
     */
    fun fromKey(key: String): StoreTab = when (key) {
      "rooms" -> Rooms
      "audit" -> Audit
      "games", "room_games", "slot_777", "tictactoe", "draw_guess", "spin_bottle",
      "trivia_rush", "vault_hunt", "ludo_wheel", "room_slot_777", "room_tictactoe", "room_draw_guess",
      "room_spin_bottle", "room_trivia_rush", "room_vault_hunt", "room_ludo_wheel" ->
        Games
      "audio_stage", "room_audio_stage" -> AudioStage
      "email" -> Email
      "channels", "mix", "mix_channels" -> Channels
      "anonymous" -> Anonymous
      "ads" -> Ads
      "active" -> Active
      else -> Entry
    }
  }
}
