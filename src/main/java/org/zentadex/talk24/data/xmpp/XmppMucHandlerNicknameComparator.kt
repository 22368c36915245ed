/*
 * Orders room participants by nickname, ignoring letter case.
 */
package org.zentadex.talk24.data.xmpp

import org.zentadex.talk24.model.RoomParticipant

internal val nicknameComparator = Comparator<RoomParticipant> { a, b ->
    compareValues(a.nickname.lowercase(), b.nickname.lowercase())
}
