package org.zentadex.talk24.ui.roster

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

val contactDetailsTitleLambda: (@Composable () -> Unit) = @Composable {
    Text(
        text = stringResource(R.string.contact_details_title),
        fontWeight = FontWeight.Black,
    )
}

/**
 * The AutoMirrored variant flips the arrow in right-to-left layouts.
 */
val contactDetailsBackIconLambda: (@Composable () -> Unit) = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
    )
}

/**
 * Icon stacked over its label, both in the error color so the removal reads as destructive.
 */
val removeContactContentLambda: (@Composable () -> Unit) = @Composable {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(12.dp),
    ) {
        // No content description, because the label below already names the action for screen
        // readers.
        Icon(
            Icons.Default.DeleteForever,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(24.dp),
        )
        // A small 4 dp gap keeps the icon visually tied to its label.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.remove_contact_button),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The LazyItemScope receiver lets this be passed directly as the content of a LazyColumn item.
 */
val contactDetailsSpacerItemLambda: (@Composable LazyItemScope.() -> Unit) = @Composable {
    Spacer(modifier = Modifier.height(40.dp))
}

/**
 * The error color matches the remove icon and label above, so every removal control reads the
 * same.
 */
val removeButtonLambda: (@Composable RowScope.() -> Unit) = @Composable {
    Text(
        stringResource(R.string.remove_button),
        color = MaterialTheme.colorScheme.error
    )
}

val cancelButtonLambda: (@Composable RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.cancel_button))
}

val removeContactConfirmationTitleLambda: (@Composable () -> Unit) = @Composable {
    Text(stringResource(R.string.remove_contact_confirmation_title))
}
