/*
 * Exposes XmppManager.normalizeUserJid as a (String) -> String function value.
 */
package org.zentadex.talk24.data

internal class NormalizeUserJidReference(private val receiver: XmppManager) : (String) -> String {
    override fun invoke(p1: String): String = receiver.normalizeUserJid(p1)}
