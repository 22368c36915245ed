package org.zentadex.talk24.ui.roster.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import org.zentadex.talk24.R
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.ui.components.PresenceIndicator
import org.zentadex.talk24.util.toUsername

/**
 * One roster row: avatar with presence dot, name (or the JID's user part) and status text.
 * A tap calls [onClick]; the overflow menu offers details and removal.
 */
@Composable
fun ContactListItem(
    contact: Contact,
    onClick: () -> Unit,
    onDetails: () -> Unit,
    onRemove: () -> Unit
) {
    val jid = contact.jid.toString()
    val title = contact.name?.takeIf { it.isNotBlank() } ?: jid.toUsername()
    var showMenu by remember { mutableStateOf(false) }
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Text(contact.statusText?.takeIf { it.isNotBlank() } ?: jid, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        leadingContent = {
            Box {
                AvatarImage(contact.avatar, title)
                PresenceIndicator(
                    contact.presenceType,
                    contact.presenceMode,
                    modifier = Modifier.align(Alignment.BottomEnd)
                )
            }
        },
        trailingContent = {
            Box {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.details_button)) },
                        onClick = {
                            showMenu = false
                            onDetails()
                        },
                        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) }
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.remove_contact_button)) },
                        onClick = {
                            showMenu = false
                            onRemove()
                        },
                        leadingIcon = { Icon(Icons.Default.PersonRemove, contentDescription = null) }
                    )
                }
            }
        }
    )
}
