/*
 * Wraps a downstream collector and passes it only Authenticated connection states.
 */
package org.zentadex.talk24.ui.anonymous

import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.data.XmppManager

class AuthenticatedFilterCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<XmppManager.ConnectionState.Authenticated>,
) : kotlinx.coroutines.flow.FlowCollector<XmppManager.ConnectionState> {
    override suspend fun emit(value: XmppManager.ConnectionState) {
        // Other states are dropped silently, so upstream collection just continues.
        if (value is XmppManager.ConnectionState.Authenticated) collector.emit(value)
    }
}
