/*
 * Renders one entry of an invite nickname list as a full-width card with rounded 12dp corners and
 * a half-transparent surfaceVariant background. The text itself is drawn by MucInviteNickname.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.MucInviteItem(items: List<String>, index: Int) {
    // index must be valid for items, because an out-of-range index throws before anything is
    // drawn.
    val nickname = items[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        MucInviteNickname(nickname)
    }
}
