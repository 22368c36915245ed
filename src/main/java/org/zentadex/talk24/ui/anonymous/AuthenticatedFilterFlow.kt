/*
 * A flow that exposes only the Authenticated states of an upstream connection-state flow by
 * filtering through AuthenticatedFilterCollector.
 */
package org.zentadex.talk24.ui.anonymous

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.data.XmppManager

class AuthenticatedFilterFlow(
    private val upstream: Flow<XmppManager.ConnectionState>,
) : Flow<XmppManager.ConnectionState.Authenticated> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<XmppManager.ConnectionState.Authenticated>) {
        // Each collect call starts its own collection of the upstream.
        upstream.collect(AuthenticatedFilterCollector(collector))
    }
}
