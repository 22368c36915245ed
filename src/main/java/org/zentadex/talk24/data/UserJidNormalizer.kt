/*
 * Exposes the manager's normalizeUserJid as a String-to-String function object; the result is
 * whatever the manager returns for the given JID.
 */
package org.zentadex.talk24.data

internal class UserJidNormalizer(
    receiver: XmppManager
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    XmppManager::class.java,
    "normalizeUserJid",
    "normalizeUserJid(Ljava/lang/String;)Ljava/lang/String;",
    0
), kotlin.jvm.functions.Function1<String, String> {
    override fun invoke(jid: String): String {
        return (receiver as XmppManager).normalizeUserJid(jid)
    }
}
