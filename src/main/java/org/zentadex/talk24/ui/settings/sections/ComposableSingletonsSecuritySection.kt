/*
 * Keeps three shared composable slot lambdas for trusted-device entries: a current-device label, a
 * 16 dp check-circle icon, and a remove action made of an 18 dp unlink icon, a 4 dp gap and the
 * remove label. Each is built once and read through a static field, so every use gets the same
 * instance.
 */
package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsSecuritySection {
    @JvmField
    val `lambda$1605514239` =
        @Composable {
            Text(stringResource(R.string.trusted_devices_current))
        }

    /**
     * A null contentDescription makes this icon decorative, so screen readers do not announce it.
     */
    @JvmField
    val `lambda$31095906` =
        @Composable {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }

    /**
     * In RowScope the icon, spacer and text are placed side by side in that order, and the
     * Spacer's 4 dp width is the only gap between icon and label.
     */
    @JvmField
    val `lambda$896082300`: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.LinkOff,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text(text = stringResource(R.string.trusted_devices_remove))
        }
}
