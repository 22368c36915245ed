/*
 * Exposes the manager's getOwnerJid as a no-argument function object that calls the manager again
 * on every invoke.
 */
package org.zentadex.talk24.data

internal class OwnerJidGetter(
    receiver: XmppManager
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    XmppManager::class.java,
    "getOwnerJid",
    "getOwnerJid()Ljava/lang/String;",
    0
), kotlin.jvm.functions.Function0<String> {
    override fun invoke(): String {
        return (receiver as XmppManager).getOwnerJid()
    }
}
