/*
 * Adapts a per-participant content-type function into a lookup by list index.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.model.RoomParticipant

internal val ParticipantItemsContentType = { items: List<RoomParticipant>, contentType: (RoomParticipant) -> Any? ->
    { index: Int ->
        contentType(items[index])
    }
}
