/*
 * Holds two white 18 dp icons, one for edit and one for QR code, as composable lambdas in a single
 * object, so each is created once and can be passed as slot content. Both pass null as the content
 * description, so neither icon has an accessibility label of its own.
 */
package org.zentadex.talk24.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsProfileHeroCardKt {

    /**
     * Color.White is passed as the tint, so the icon ignores the theme's content color.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, null, Modifier.size(18.dp), Color.White)
    }

    internal val qrCodeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, null, Modifier.size(18.dp), Color.White)
    }
}
