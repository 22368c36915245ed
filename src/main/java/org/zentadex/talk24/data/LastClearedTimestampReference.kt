/*
 * Exposes XmppManager.getLastClearedTimestamp as a (String) -> Long function value.
 */
package org.zentadex.talk24.data

internal class LastClearedTimestampReference(private val receiver: XmppManager) : (String) -> Long {
    override fun invoke(p1: String): Long = receiver.getLastClearedTimestamp(p1)}
