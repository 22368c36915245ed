/*
 * Renders one string entry of a lazy list as a 90 dp rounded tile. The string is the model for
 * Coil's AsyncImage, cropped to fill the tile. A translucent play icon is centred on top when
 * isMixVideoUrl accepts the string. The surfaceVariant background shows while the image has not
 * loaded.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

private class MixChannelProfileItemContent(
    private val items: List<*>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A non-String entry throws ClassCastException, and an index outside items throws
        // IndexOutOfBoundsException.
        val item = items[index] as String
        Box(
            modifier = Modifier
                .size(90.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = item,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The icon is declared after the image, so the Box draws it above the image.
            if (isMixVideoUrl(item)) {
                Icon(
                    imageVector = Icons.Default.PlayCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(24.dp),
                    tint = Color.White.copy(alpha = 0.8f),
                )
            }
        }
    }
}
