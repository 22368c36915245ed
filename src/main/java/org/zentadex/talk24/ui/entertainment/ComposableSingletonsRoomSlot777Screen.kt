/*
 * Keeps fixed composable pieces for the slot 777 screen: a title text, a back icon, a refresh icon
 * and a list item that shows Slot777RulesCard.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

// Shared composable lambdas used by the slot 777 screen.
internal object `ComposableSingletons$RoomSlot777ScreenKt` {
  internal val `lambda$-1792832722`: @Composable () -> Unit = {
    Text(stringResource(R.string.entertainment_slot_777_title))
  }

  /**
   * The description comes from a string resource, so accessibility services can announce this
   * icon.
   */
  internal val `lambda$-470193937`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
  }

  internal val `lambda$-1579081024`: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.retry_button))
  }

  /**
   * The receiver is LazyItemScope, so this lambda can only run as an item body inside a lazy list.
   */
  internal val `lambda$1716918505`: @Composable LazyItemScope.() -> Unit = {
    Slot777RulesCard()
  }
}
