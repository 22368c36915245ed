/*
 * Shows a room's people as a scrolling list. ParticipantList draws either one centered placeholder
 * text or one ParticipantItem row per entry, passing down the permission flags and click
 * callbacks. MembersList builds its input by merging current occupants with stored affiliates,
 * removing duplicates, and then hands the result to ParticipantList.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.model.RoomAffiliate
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.util.toUsername

@Composable
private fun ParticipantList(
    list: List<RoomParticipant>,
    emptyText: String,
    isModerator: Boolean = false,
    isAdmin: Boolean = false,
    onNicknameClick: (String) -> Unit = {},
    onRoleClick: (String) -> Unit = {},
    onParticipantClick: (RoomParticipant) -> Unit = {},
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (list.isEmpty()) {
            item {
                // fillParentMaxSize makes this single item fill the list's viewport, so the
                // placeholder sits centered on screen rather than at the top.
                Box(modifier = Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = emptyText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        } else {
            // Row keys join fullJid and nickname. For example, "a@x/r" and "ann" give "a@x/r-ann",
            // which keeps each row's state tied to the same participant when the list changes.
            items(list, key = { it.fullJid + "-" + it.nickname }) { participant ->
                ParticipantItem(participant, isModerator, onNicknameClick, isAdmin, onRoleClick, onParticipantClick)
            }
        }
    }
}

@Composable
private fun MembersList(
    affiliates: List<RoomAffiliate>,
    participants: List<RoomParticipant>,
    emptyText: String,
    isModerator: Boolean,
    isAdmin: Boolean,
    onNicknameClick: (String) -> Unit,
    onRoleClick: (String) -> Unit,
    onParticipantClick: (RoomParticipant) -> Unit,
) {
    // An occupant is kept if either condition holds. For example, affiliation "none" with role
    // "participant" still passes.
    val fromOccupants = participants.filter { it.affiliation == "member" || it.role == "participant" }
    // Each affiliate becomes a participant entry with role "participant". Its JID fills both
    // fullJid and bareJid, and a missing nickname falls back to the JID's username.
    val fromAffiliates = affiliates.map { affiliate ->
        RoomParticipant(
            nickname = affiliate.nickname ?: affiliate.jid.toUsername(),
            fullJid = affiliate.jid,
            bareJid = affiliate.jid,
            role = "participant",
            affiliation = "member",
        )
    }
    // Occupants come first, so they win over affiliates with the same bare JID.
    val merged = (fromOccupants + fromAffiliates).distinctBy { it.bareJid ?: it.fullJid }
    // The merged list is empty, and the placeholder shows, only when neither source contributes an
    // entry.
    ParticipantList(
        merged,
        emptyText,
        isModerator,
        isAdmin,
        onNicknameClick,
        onRoleClick,
        onParticipantClick,
    )
}
