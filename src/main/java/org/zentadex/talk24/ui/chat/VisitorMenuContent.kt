/*
 * Builds the dropdown entries for one recent room visitor inside a column menu. The invite entry
 * is always added. The device-ban entry, drawn in the error colour, is added only when
 * canBanDevice is true and the visitor has a non-blank deviceId. Each entry first writes false
 * into the shared showMenu state, which closes the menu, and then passes the visitor to its
 * callback.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

internal class VisitorMenuContent(
    private val showMenu: MutableState<Boolean>,
    private val onInvite: (RecentRoomVisitorUi) -> Unit,
    private val visitor: RecentRoomVisitorUi,
    private val canBanDevice: Boolean,
    private val onBanDevice: (RecentRoomVisitorUi) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // invoke receives the ColumnScope as a plain parameter, so with makes it the receiver for
        // the menu items.
        with(columnScope) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.chat_invite_to_room)) },
                onClick = {
                    showMenu.value = false
                    onInvite(visitor)
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.PersonAdd,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )
            // When deviceId is empty or only whitespace, the entry is hidden, so onBanDevice never
            // receives a visitor without a device id.
            if (canBanDevice && visitor.deviceId.isNotBlank()) {
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(R.string.moderation_ban_device),
                            color = MaterialTheme.colorScheme.error,
                        )
                    },
                    onClick = {
                        showMenu.value = false
                        onBanDevice(visitor)
                    },
                    leadingIcon = {
                        Icon(
                            Icons.Default.DevicesOther,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                            modifier = Modifier.size(18.dp),
                        )
                    },
                )
            }
        }
    }
}
