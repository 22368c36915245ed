/*
 * Adapts XmppManager.isMessagesMuted into a plain (String, Boolean) -> Boolean function value.
 */
package org.zentadex.talk24.data

internal class IsMessagesMutedReference(private val receiver: XmppManager) : (String, Boolean) -> Boolean {
    override fun invoke(p1: String, p2: Boolean): Boolean = receiver.isMessagesMuted(p1, p2)}
