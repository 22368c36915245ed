/*
 * Wraps the manager's getLastClearedTimestamp as a one-argument function object, so it can be
 * passed wherever a String-to-Long function is expected.
 */
package org.zentadex.talk24.data

internal class LastClearedTimestampGetter(
    receiver: XmppManager
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    XmppManager::class.java,
    "getLastClearedTimestamp",
    "getLastClearedTimestamp(Ljava/lang/String;)J",
    0
), kotlin.jvm.functions.Function1<String, Long> {
    override fun invoke(jid: String): Long {
        return (receiver as XmppManager).getLastClearedTimestamp(jid)
    }
}
