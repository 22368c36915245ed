/*
 * Adapts XmppManager.resolveRoomNickname into a (String?) -> String function value.
 */
package org.zentadex.talk24.data

internal class ResolveRoomNicknameReference(private val receiver: XmppManager) : (String?) -> String {
    override fun invoke(p1: String?): String = receiver.resolveRoomNickname(p1)}
