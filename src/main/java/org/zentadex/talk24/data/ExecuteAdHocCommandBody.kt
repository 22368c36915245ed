/*
 * Runs an ad-hoc command on a JID with the given form answers and returns the data form that comes
 * back.
 */
package org.zentadex.talk24.data

import kotlinx.coroutines.sync.withLock

import org.jivesoftware.smackx.xdata.packet.DataForm

internal suspend fun XmppManager.executeAdHocCommandBody(
    jid: String,
    node: String,
    answers: Map<String, List<String>>
): DataForm {
    // Nodes under "talk24-anon/" log under their own tag.
    val logTag = if (node.startsWith("talk24-anon/")) "Talk24AnonDebug" else "Talk24XmlDebug"
    // Holding the mutex lets only one ad-hoc command run at a time across all callers.
    return adHocCommandMutex.withLock {
        executeAdHocCommandOnce(jid, node, answers, logTag)
    }
}
