/*
 * Holds four shared composable lambdas, each drawing one Material icon at 16 dp with a null
 * content description, so accessibility services treat them as decorative. Each lambda is created
 * once with the object, and every caller reuses that same instance.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.NetworkWifi1Bar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAudioStageCompactComponents {
    /**
     * The size modifier fixes the icon at 16 dp. Without it, Icon falls back to its default 24 dp.
     */
    val lambda402777627: @Composable () -> Unit = {
        Icon(
            Icons.Default.Chair, null,
            Modifier.size(16.dp),
        )
    }

    val lambda1314398788: @Composable () -> Unit = {
        Icon(Icons.Default.Headphones, null, Modifier.size(16.dp))
    }

    val lambda1557935651: @Composable () -> Unit = {
        Icon(
            Icons.Default.NetworkWifi1Bar,
            null,
            Modifier.size(16.dp),
        )
    }

    val lambda1801472514: @Composable () -> Unit = {
        Icon(
            Icons.Default.MicOff, null,
            Modifier.size(16.dp),
        )
    }
}
