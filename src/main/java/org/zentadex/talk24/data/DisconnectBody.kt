/*
 * Marks the manager disconnected, clears the signed-in JID and detaches the handlers.
 */
package org.zentadex.talk24.data

internal fun XmppManager.disconnectBody() {
    _connectionState.value = XmppManager.ConnectionState.Disconnected
    _authenticatedUserJid.value = null
    updateHandlersConnection(null)
}
