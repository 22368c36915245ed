/*
 * Holds reusable Compose content for the open-chats tab: icons, button contents, an empty-list
 * item and dialog texts. Each one is a lambda stored in a field of a singleton object, so it is
 * built once and the same instance is handed out on every use. Every label is read through
 * stringResource when the lambda runs, so the text follows the current locale and configuration.
 * The receiver type shows where each piece fits: plain lambdas for icon and title slots, RowScope
 * for button content, LazyItemScope for lazy list items.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

internal object ComposableSingletonsOpenChatsTab {
  internal val selectAllIcon: @Composable (() -> Unit) =
    @Composable {
      Icon(
        imageVector = Icons.Default.SelectAll,
        contentDescription = stringResource(R.string.select_all_chats_button)
      )
    }

  internal val exportChatsIcon: @Composable (() -> Unit) =
    @Composable {
      Icon(
        imageVector = Icons.Default.IosShare,
        contentDescription = stringResource(R.string.export_chats_button)
      )
    }

  internal val deleteSelectedChatsIcon: @Composable (() -> Unit) =
    @Composable {
      // Only this icon gets the theme's error tint, marking deletion as destructive; the other
      // icons keep the default tint.
      Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = stringResource(R.string.delete_selected_chats_button),
        tint = MaterialTheme.colorScheme.error
      )
    }

  internal val clearSelectionIcon: @Composable (() -> Unit) =
    @Composable {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.clear_selection_button)
      )
    }

  /**
   * The RowScope receiver lets this run inside a row-based button slot, with icon, spacer and text
   * laid out left to right.
   */
  internal val multiSelectChatsButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
      // The description is null because the Text next to it already gives the label, so
      // accessibility services do not read it twice.
      Icon(
        imageVector = Icons.Default.Checklist,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
      // A 4 dp gap between the 18 dp icon and the label.
      Spacer(Modifier.width(4.dp))
      Text(text = stringResource(R.string.multi_select_chats_button))
    }

  internal val clearAllChatsButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
      // No size modifier here, so this icon keeps the default Icon size, unlike the 18 dp
      // multi-select icon.
      Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null
      )
      Spacer(Modifier.width(4.dp))
      Text(text = stringResource(R.string.clear_all_chats_button))
    }

  /**
   * Meant to be the only item of a lazy list when there are no chats; it fills the width with 32
   * dp padding on every side.
   */
  internal val noOpenChatsItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .padding(32.dp),
        contentAlignment = Alignment.Center
      ) {
        Text(text = stringResource(R.string.no_open_chats))
      }
    }

  internal val deleteSelectedChatsText: @Composable (() -> Unit) =
    @Composable {
      // Uses the same string as the delete-selected icon's description, set in bold.
      Text(
        text = stringResource(R.string.delete_selected_chats_button),
        fontWeight = FontWeight.Bold
      )
    }

  internal val deleteThreadButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
      // Error colour and bold weight mark this as the destructive choice.
      Text(
        text = stringResource(R.string.delete_thread_button),
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold
      )
    }

  /**
   * Same text and layout as cancelDialogButtonContent.
   */
  internal val cancelButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = stringResource(R.string.cancel_button))
    }

  internal val clearAllChatsText: @Composable (() -> Unit) =
    @Composable {
      Text(
        text = stringResource(R.string.clear_all_chats_button),
        fontWeight = FontWeight.Bold
      )
    }

  internal val clearAllChatsConfirmationText: @Composable (() -> Unit) =
    @Composable {
      Text(text = stringResource(R.string.clear_all_chats_confirmation_body))
    }

  /**
   * Styled like deleteThreadButtonContent, with error colour and bold weight, for the destructive
   * clear action.
   */
  internal val clearButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
      Text(
        text = stringResource(R.string.clear_button),
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold
      )
    }

  internal val cancelDialogButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = stringResource(R.string.cancel_button))
    }
}
