package org.zentadex.talk24.ui.chat.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons and tints of the chat top bar's actions. */
internal object ChatActionIcons {
    val CloseClearSearch: ImageVector get() = Icons.Filled.Close
    val TeardropVoiceCallGreen = Color(0xFF2E7D32)
}
