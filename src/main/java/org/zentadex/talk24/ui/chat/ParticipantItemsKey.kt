/*
 * Adapts a per-participant key function into a lookup by list index.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.model.RoomParticipant

internal val ParticipantItemsKey = { items: List<RoomParticipant>, key: (RoomParticipant) -> Any ->
    { index: Int ->
        key(items[index])
    }
}
