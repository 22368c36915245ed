/*
 * Holds small building blocks of the PDF reader: a close icon whose spoken label comes from a
 * string resource, and a fixed 18 dp vertical gap.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

@Composable
fun MixPdfReaderCloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.mix_common_close),
    )
}

/**
 * As an extension on LazyItemScope, it can only be called inside an item block of a lazy list.
 */
@Composable
fun LazyItemScope.MixPdfReaderSpacerItem() {
    Spacer(Modifier.height(18.dp))
}
