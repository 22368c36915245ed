/*
 * Wraps the manager's maybeNotify as a four-argument function object; each invoke forwards two
 * strings, a flag and an optional string unchanged and returns nothing.
 */
package org.zentadex.talk24.data

internal class MessageNotifier(
    receiver: XmppManager
) : kotlin.jvm.internal.FunctionReferenceImpl(
    4,
    receiver,
    XmppManager::class.java,
    "maybeNotify",
    "maybeNotify(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;)V",
    0
), kotlin.jvm.functions.Function4<String, String, Boolean, String?, Unit> {
    override fun invoke(p1: String, p2: String, p3: Boolean, p4: String?) {
        (receiver as XmppManager).maybeNotify(p1, p2, p3, p4)
    }
}
