/*
 * Adapts XmppManager.maybeNotify into a four-argument Unit function, passing every argument
 * through unchanged.
 */
package org.zentadex.talk24.data

internal class MaybeNotifyReference(private val receiver: XmppManager) : (String, String, Boolean, String?) -> Unit {
    override fun invoke(p1: String, p2: String, p3: Boolean, p4: String?) = receiver.maybeNotify(p1, p2, p3, p4)}
