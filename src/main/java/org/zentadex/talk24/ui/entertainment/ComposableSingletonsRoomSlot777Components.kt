/*
 * Holds fixed composable content for the slot 777 controls. Each property is a lambda that draws
 * an icon, text or both from string resources, and because each is a val, callers can pass the
 * same instance as a slot's content. The RowScope lambdas lay out an icon, a spacer and a label
 * side by side. The plain lambdas fill single-content slots.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

// Shared composable lambdas used by the slot 777 components.
internal object `ComposableSingletons$RoomSlot777ComponentsKt` {
  internal val `lambda$-1295602562`: @Composable () -> Unit = {
    Text(stringResource(R.string.slot_777_start_title_hint))
  }

  /**
   * The icon has a null contentDescription because the Text beside it already names the action.
   * The 6.dp spacer keeps the icon and label apart.
   */
  internal val `lambda$978958522`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.retry_button))
  }

  /**
   * Ellipsis with maxLines = 1 keeps a long translated label on one truncated line. No other label
   * in this object sets a limit.
   */
  internal val `lambda$-788230957`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Casino, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(
      stringResource(R.string.slot_777_start_round),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
  }

  internal val `lambda$-1248652964`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ShoppingCart, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.entertainment_open_store))
  }

  /**
   * This is the only icon in this object with a content description, since no text sits beside it
   * to name it.
   */
  internal val `lambda$6853825`: @Composable () -> Unit = {
    Icon(Icons.Default.StopCircle, contentDescription = stringResource(R.string.mix_common_cancel))
  }

  internal val `lambda$-457409025`: @Composable () -> Unit = {
    Text(stringResource(R.string.nickname_label))
  }

  /**
   * This row leaves an 8.dp gap rather than the 6.dp used by the other icon-label rows.
   */
  internal val `lambda$1521807189`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Casino, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.slot_777_spin_now))
  }
}
