/*
 * Supplies the white-tinted Material icons for the image viewer's back, previous and next
 * controls. Each is a stateless composable with no parameters and no click handling of its own, so
 * the caller provides the interaction and its placement.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

/**
 * Ikony nawigacji przeglądarki obrazów.
 */
@Composable
fun MixImageViewerBackIcon() {
    // The label comes from a string resource, so screen readers announce the back action in the
    // current locale.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back_cd),
        tint = Color.White,
    )
}

@Composable
fun MixImageViewerPreviousIcon() {
    // A null contentDescription marks the arrow as decorative, so accessibility services skip it
    // and any spoken label must come from the enclosing element.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = null,
        tint = Color.White,
    )
}

/**
 * Auto-mirrored icons flip under a right-to-left layout direction, so this arrow then points left.
 */
@Composable
fun MixImageViewerNextIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = Color.White,
    )
}
