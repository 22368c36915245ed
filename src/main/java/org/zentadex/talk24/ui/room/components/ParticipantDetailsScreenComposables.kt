/*
 * Supplies pieces of the participant details screen as composable values: a heavy-weight title
 * text, a back arrow icon and a fixed 40 dp spacer that can serve as an item of a lazy list.
 */
package org.zentadex.talk24.ui.room.components

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

val participantDetailsTitleContent: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.participant_details_title),
        fontWeight = FontWeight.Black
    )
}

/**
 * The auto-mirrored arrow flips to point right in right-to-left layouts; with a null description,
 * screen readers skip the icon itself.
 */
val participantBackIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}

val participantSpacerItemContent: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(40.dp))
}
