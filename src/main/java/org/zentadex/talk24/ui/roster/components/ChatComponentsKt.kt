/*
 * Prebuilt composable lambdas for the chat roster: text labels and icons that callers pass into
 * content slots of buttons, menus and dialogs. Each value is created once, when the object is
 * first used, but its body only runs when a caller composes it, so the string resources and theme
 * colors are resolved against the caller's current locale and theme. Values typed `RowScope.() ->
 * Unit` fit row-based slots such as Material 3 button content, and the plain `() -> Unit` values
 * fit slots with no receiver. Nothing is shared between entries, and they can be used in any
 * order.
 */
package org.zentadex.talk24.ui.roster.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.PushPin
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

// Shared composable content (labels and icons) used by the chat roster components.
internal object ChatComponentsKt {
    /**
     * The `RowScope` receiver lets this be passed straight into a button content slot. The error
     * color and bold weight set the delete choice apart from `cancelTextButtonLabel`, which uses
     * the default style.
     */
    internal val deleteTextButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.delete_thread_button),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        }
    internal val cancelTextButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = stringResource(R.string.cancel_button))
        }
    /**
     * Uses the same string as `deleteTextButtonLabel`, but sets no color, so the text takes the
     * content color of the place that hosts it.
     */
    internal val deleteTextLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.delete_thread_button),
                fontWeight = FontWeight.Bold,
            )
        }
    /**
     * The 0.3f alpha keeps the `onSurfaceVariant` hue but draws the overflow icon at 30% opacity.
     * With a null `contentDescription`, accessibility services get no label from this icon itself.
     */
    internal val moreVertIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null,
                tint =
                    MaterialTheme.colorScheme.onSurfaceVariant
                        .copy(alpha = 0.3f),
            )
        }
    /**
     * 18.dp matches the size of the other small icons here. No tint is given, so the icon uses the
     * surrounding content color.
     */
    internal val pushPinIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.PushPin,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
    /**
     * Error-colored like `deleteTextButtonLabel`, but not bold, and it has no `RowScope` receiver,
     * so it fits plain composable slots.
     */
    internal val deleteErrorTextLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.delete_thread_button),
                color = MaterialTheme.colorScheme.error,
            )
        }
    /**
     * The error tint pairs this icon with the error-colored delete labels.
     */
    internal val deleteOutlineIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.DeleteOutline,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error,
            )
        }
    internal val detailsTextLabel: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.details_button))
        }
    internal val infoIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
    /**
     * Renders exactly what `detailsTextLabel` renders, and `infoIconAlt` matches `infoIcon` in the
     * same way.
     */
    internal val detailsTextLabelAlt: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.details_button))
        }
    internal val infoIconAlt: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
    internal val deleteBoldTextLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.delete_thread_button),
                fontWeight = FontWeight.Bold,
            )
        }
    /**
     * Uses the generic confirmation text, with no thread-specific arguments passed to
     * `stringResource`.
     */
    internal val deleteConfirmationBodyText: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.delete_thread_confirmation_body_generic))
        }
    internal val removeTextButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.remove_button),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        }
    internal val cancelTextButtonLabelAlt: @Composable (RowScope.() -> Unit) =
        {
            Text(text = stringResource(R.string.cancel_button))
        }
    /**
     * The Box centers the icon within whatever size the caller gives it. `onPrimary` is the theme
     * color for content placed on primary-colored surfaces.
     */
    internal val unreadMailBox: @Composable () -> Unit =
        {
            Box(
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.MarkEmailUnread,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    internal val rejectOutlinedButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.reject_button),
                fontWeight = FontWeight.Bold,
            )
        }
    /**
     * In the row, the icon, a 6.dp gap and the text are laid out in that order. The AutoMirrored
     * icon flips horizontally in right-to-left layouts, so it keeps pointing in the reading
     * direction.
     */
    internal val acceptButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Login,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.accept_button),
                fontWeight = FontWeight.Bold,
            )
        }
}
