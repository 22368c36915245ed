/*
 * Renders one contact row of a lazy list by index, showing the name, or the JID when the name is
 * null, with a voice-call button.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.Contact

class ContactItemContent(
  private val items: List<Contact>,
  private val onStartVoiceCall: (String) -> Unit,
  private val showNewCallSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val contact = items[index]
        // Computed once so the headline fallback and the call callback use the same string.
        val jid = contact.jid.toString()
        ListItem(
            headlineContent = { Text(contact.name ?: jid) },
            supportingContent = { Text(contact.jid.toString()) },
            leadingContent = { Icon(Icons.Default.Person, contentDescription = null) },
            trailingContent = {
                IconButton(onClick = {
                    showNewCallSheet.value = false
                    onStartVoiceCall(jid)
                }) {
                    Icon(Icons.Default.Call, contentDescription = null)
                }
            },
        )
    }
}
