/*
 * Draws one nickname in semibold body-medium text. The padding insets it inside the card that
 * MucInviteItem draws around it.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun MucInviteNickname(nickname: String) {
    // The explicit fontWeight takes precedence over the weight that comes from the bodyMedium
    // style.
    Text(
        text = nickname,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
    )
}
