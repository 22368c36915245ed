/*
 * Exposes the manager's isMessagesMuted as a two-argument function object that takes a JID and a
 * group-chat flag and returns the manager's answer.
 */
package org.zentadex.talk24.data

internal class MuteStateChecker(
    receiver: XmppManager
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    XmppManager::class.java,
    "isMessagesMuted",
    "isMessagesMuted(Ljava/lang/String;Z)Z",
    0
), kotlin.jvm.functions.Function2<String, Boolean, Boolean> {
    override fun invoke(jid: String, isGroupChat: Boolean): Boolean {
        return (receiver as XmppManager).isMessagesMuted(jid, isGroupChat)
    }
}
