/*
 * Checks and forwards room moderation requests for the chat named by contactJid to XmppManager.
 * Each method first returns silently when the chat is not a group chat or a required identifier is
 * blank. Most actions run through the shared executor with a pair of success and error keys.
 * leaveRoom alone launches directly in the given scope and passes no keys.
 */
package org.zentadex.talk24.ui.room.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager

/**
 * Encapsulates XMPP room moderation actions; they do nothing outside group chats.
 */
class RoomModerationController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val booleanActionExecutor: RoomBooleanActionExecutor,
) {
    /**
     * Launched straight into scope rather than through the executor, so this action passes no ok
     * or err key.
     */
    fun leaveRoom() {
        if (!isGroupChat) return
        scope.launch { xmppManager.leaveRoom(contactJid) }
    }

    /**
     * Kicking addresses the occupant by room nickname, not bare JID. A blank nickname such as "  "
     * returns before the executor is touched.
     */
    fun kickParticipant(nickname: String) {
        if (!isGroupChat || nickname.isBlank()) return
        booleanActionExecutor.execute("ok_kick", "err_kick") {
            xmppManager.kickParticipant(contactJid, nickname)
        }
    }

    /**
     * Ban, unban and the membership, admin and ownership changes below all take a bare JID. They
     * follow the same check-then-execute pattern, each with its own key pair.
     */
    fun banParticipant(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_ban", "err_ban") {
            xmppManager.banParticipant(contactJid, bareJid)
        }
    }

    fun unbanParticipant(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_unban", "err_unban") {
            xmppManager.unbanParticipant(contactJid, bareJid)
        }
    }

    fun grantMembership(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_grant_member", "err_grant_member") {
            xmppManager.grantMembership(contactJid, bareJid)
        }
    }

    fun revokeMembership(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_revoke_member", "err_revoke_member") {
            xmppManager.revokeMembership(contactJid, bareJid)
        }
    }

    fun grantAdmin(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_grant_admin", "err_grant_admin") {
            xmppManager.grantAdmin(contactJid, bareJid)
        }
    }

    fun revokeAdmin(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_revoke_admin", "err_revoke_admin") {
            xmppManager.revokeAdmin(contactJid, bareJid)
        }
    }

    fun grantOwnership(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_grant_owner", "err_grant_owner") {
            xmppManager.grantOwnership(contactJid, bareJid)
        }
    }

    fun revokeOwnership(bareJid: String) {
        if (!isGroupChat || bareJid.isBlank()) return
        booleanActionExecutor.execute("ok_revoke_owner", "err_revoke_owner") {
            xmppManager.revokeOwnership(contactJid, bareJid)
        }
    }

    /**
     * Mute and unmute target a nickname, as kick does, so they check the nickname for blankness
     * rather than a JID.
     */
    fun muteParticipant(nickname: String) {
        if (!isGroupChat || nickname.isBlank()) return
        booleanActionExecutor.execute("ok_mute", "err_mute") {
            xmppManager.muteParticipant(contactJid, nickname)
        }
    }

    fun unmuteParticipant(nickname: String) {
        if (!isGroupChat || nickname.isBlank()) return
        booleanActionExecutor.execute("ok_unmute", "err_unmute") {
            xmppManager.unmuteParticipant(contactJid, nickname)
        }
    }

    /**
     * No blank check applies here. reason may be null and is forwarded as is, so only the
     * group-chat flag can stop the call.
     */
    fun destroyRoom(reason: String? = null) {
        if (!isGroupChat) return
        booleanActionExecutor.execute("ok_destroy", "err_destroy") {
            xmppManager.destroyRoom(contactJid, reason)
        }
    }

    fun changeNickname(newNickname: String) {
        if (!isGroupChat || newNickname.isBlank()) return
        booleanActionExecutor.execute("ok_nickname", "err_nickname") {
            xmppManager.changeNickname(contactJid, newNickname)
        }
    }

    /**
     * Only the invitee JID is checked for blankness. A null or blank reason is still forwarded to
     * XmppManager unchanged.
     */
    fun inviteToRoom(userJid: String, reason: String? = null) {
        if (!isGroupChat || userJid.isBlank()) return
        booleanActionExecutor.execute("ok_invite", "err_invite") {
            xmppManager.inviteToRoom(contactJid, userJid, reason)
        }
    }
}
