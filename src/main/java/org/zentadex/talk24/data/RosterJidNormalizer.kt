/*
 * Wraps XmppManager.normalizeUserJid as a plain (String) -> String function value.
 */
package org.zentadex.talk24.data

internal class RosterJidNormalizer(private val manager: XmppManager) : (String) -> String {
    override fun invoke(jid: String): String {
        return manager.normalizeUserJid(jid)
    }
}
