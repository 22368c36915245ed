package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.parts.Resourcepart

internal class UnmuteParticipantAction(
    private val nickname: String,
) {
    // The second argument is accepted for the room action signature but not used.
    suspend operator fun invoke(
        room: MultiUserChat,
        notice: String,
    ) {
        // Nickname parsing happens before any room request, so an invalid resourcepart throws
        // without touching the room.
        val participant = Resourcepart.from(nickname)
        room.grantVoice(participant)
    }
}
