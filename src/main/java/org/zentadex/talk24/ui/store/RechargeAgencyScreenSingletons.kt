/*
 * Holds fixed Compose content for the recharge agency screen (title, icons, field labels, send
 * button content and placeholder cards) as top-level lambda values, each created once and handed
 * to slot parameters. The receiver type of each lambda (ColumnScope, RowScope, LazyItemScope or
 * none) decides which kind of slot it can fill. The two cards compose the text lambdas defined
 * beside them.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocalAtm
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

/**
 * Stateless slot content used by the recharge agency screen.
 */

internal val RechargeAgencyTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.recharge_agency_title))
}

/**
 * The content description comes from a string resource, so accessibility services announce this
 * icon.
 */
internal val BackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back_cd),
    )
}

internal val RefreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.LocalAtm,
        contentDescription = stringResource(R.string.refresh_rooms_cd),
    )
}

/**
 * The ColumnScope receiver matches the content parameter of ElevatedCard, which lets NotActiveCard
 * pass this lambda directly as its content.
 */
internal val NotActiveText: @Composable ColumnScope.() -> Unit = {
    Text(
        stringResource(R.string.recharge_agency_not_active),
        modifier = Modifier.padding(18.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * The LazyItemScope receiver lets a lazy list use this as item content; the card fills the row
 * width with 8dp rounded corners.
 */
internal val NotActiveCard: @Composable LazyItemScope.() -> Unit = {
    ElevatedCard(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        content = NotActiveText,
    )
}

/**
 * Label for the recipient username field.
 */
internal val TargetUsernameLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.recharge_target_username))
}

internal val AmountLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.recharge_amount_label))
}

internal val NoteLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.field_label_note))
}

/**
 * The RowScope receiver matches button content; the icon has a null description because the text
 * after it already names the action, and an 8dp spacer separates the two.
 */
internal val SendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.recharge_send_button))
}

internal val TransferSuccessText: @Composable () -> Unit = {
    Text(stringResource(R.string.recharge_transfer_success))
}

/**
 * Decorative 18dp icon with no description, shown next to text that carries the meaning.
 */
internal val CheckIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

/**
 * Section header drawn as a lazy list item, in the theme's primary color at the heaviest font
 * weight.
 */
internal val SalesHistoryTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.recharge_sales_history_title),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val EmptyBagBody: @Composable ColumnScope.() -> Unit = {
    Text(
        stringResource(R.string.bag_empty_body),
        modifier = Modifier.padding(18.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Same structure as NotActiveCard, with EmptyBagBody as the card's content.
 */
internal val EmptyBagCard: @Composable LazyItemScope.() -> Unit = {
    ElevatedCard(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        content = EmptyBagBody,
    )
}
