/*
 * Renders the contacts tab, showing an empty-state placeholder when there are no contacts and
 * otherwise a scrolling list whose rows pass their click, details and remove actions to the caller
 * as the contact's JID string.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.ui.roster.components.ContactListItem
import org.zentadex.talk24.ui.roster.components.EmptyRoomsState

@Composable
fun ContactsTab(
    contacts: List<Contact>,
    onChatClick: (String) -> Unit,
    onDetails: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    // With an empty list only the placeholder message and icon appear, so none of the three
    // callbacks can fire.
    if (contacts.isEmpty()) {
        EmptyRoomsState(
            stringResource(R.string.no_contacts_found),
            Icons.Default.PersonOutline
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp)
        ) {
            // Keying rows by JID string keeps each row's state with its contact when the list
            // changes order; duplicate JIDs would repeat a key, which LazyColumn rejects.
            items(contacts, key = { it.jid.toString() }) { contact ->
                ContactListItem(
                    contact = contact,
                    onClick = { onChatClick(contact.jid.toString()) },
                    onDetails = { onDetails(contact.jid.toString()) },
                    onRemove = { onRemove(contact.jid.toString()) }
                )
            }
        }
    }
}
