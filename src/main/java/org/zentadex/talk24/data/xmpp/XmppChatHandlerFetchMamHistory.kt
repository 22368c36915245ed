/*
 * Fetches one page of a chat's history from the server message archive and passes it to
 * storeMamMessages, whose returned count decides whether a fallback query runs. Group chats query
 * the room's own archive, while one-to-one chats query the account archive filtered to the
 * contact. Errors are logged and swallowed, so callers see no failure.
 */
package org.zentadex.talk24.data.xmpp

import android.util.Log
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smackx.mam.MamManager
import org.jxmpp.jid.impl.JidCreate

/**
 * Fetches one page of MAM history for [jid].
 * When [beforeStanzaId] is set, fetches the page immediately **before** that server archive id (pagination),
 * otherwise the last page.
 */
internal suspend fun XmppChatHandler.fetchMamHistory(
    isGroupChat: Boolean,
    jid: String,
    activeConnection: AbstractXMPPConnection,
    beforeStanzaId: String?,
    ownerJid: String
) {
    // Only one-to-one chats are canonicalised for the query; storing below still uses the raw jid.
    val canonicalJid = if (!isGroupChat && isSystemNotificationAddress(jid)) {
        canonicalSystemNotificationJid(jid)
    } else {
        jid
    }
    val jidObj = JidCreate.from(canonicalJid)
    val mamManager = if (isGroupChat) {
        MamManager.getInstanceFor(activeConnection, jidObj)
    } else {
        MamManager.getInstanceFor(activeConnection)
    }

    // A failing support check counts as unsupported, so the function returns without querying.
    val mamSupported = runCatching { mamManager.isSupported() }.getOrDefault(false)
    if (!mamSupported) return

    val argsBuilder = MamManager.MamQueryArgs.builder().setResultPageSize(35)
    if (beforeStanzaId != null) {
        argsBuilder.beforeUid(beforeStanzaId)
    } else {
        argsBuilder.queryLastPage()
    }

    if (!isGroupChat) {
        argsBuilder.limitResultsToJid(jidObj)
    }

    try {
        val isSystemNotification = !isGroupChat && isSystemNotificationAddress(jid)
        val query = mamManager.queryArchive(argsBuilder.build())
        val savedCount = storeMamMessages(query, ownerJid, jid, isGroupChat, systemNotificationsOnly = false)

        // Nothing stored for a system notification chat: retry with a larger, unfiltered last page.
        if (isSystemNotification && savedCount == 0 && beforeStanzaId == null) {
            // The fallback drops the JID filter, and its saved count is ignored.
            val fallbackQueryArgs = MamManager.MamQueryArgs.builder()
                .setResultPageSize(80)
                .queryLastPage()
                .build()
            val fallbackQuery = mamManager.queryArchive(fallbackQueryArgs)
            storeMamMessages(fallbackQuery, ownerJid, jid, false, systemNotificationsOnly = true)
        }
    } catch (e: Exception) {
        Log.e("XmppChatHandler", "MAM fetch error for $jid", e)
    }
}
