/*
 * Fills a recent visitor's dropdown with an invite entry and, when permitted, a ban-device entry.
 * Each entry's click handler is an action object that clears the shared `showMenu` flag before
 * calling its callback.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

@Composable
internal fun ColumnScope.RecentVisitorMenuContent(
    showMenu: MutableState<Boolean>,
    onInvite: (RecentRoomVisitorUi) -> Unit,
    visitor: RecentRoomVisitorUi,
    canBanDevice: Boolean,
    onBanDevice: (RecentRoomVisitorUi) -> Unit
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.recent_visitor_invite)) },
        onClick = remember(showMenu, onInvite, visitor) {
            RecentVisitorInviteAction(onInvite, visitor, showMenu)
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.PersonAdd,
                contentDescription = null
            )
        }
    )
    // The ban entry needs the permission and a `deviceId` with a non-whitespace character, so an
    // id of only spaces hides it even when `canBanDevice` is true.
    if (canBanDevice && visitor.deviceId.isNotBlank()) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.menu_ban_device)) },
            onClick = remember(showMenu, onBanDevice, visitor) {
                RecentVisitorBanDeviceAction(onBanDevice, visitor, showMenu)
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Block,
                    contentDescription = null
                )
            }
        )
    }
}
