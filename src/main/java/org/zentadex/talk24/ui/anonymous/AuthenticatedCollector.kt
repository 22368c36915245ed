package org.zentadex.talk24.ui.anonymous

import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.data.XmppManager

/**
 * Refreshes [AnonymousChatViewModel] whenever the connection reports
 * [XmppManager.ConnectionState.Authenticated].
 */
internal class AuthenticatedCollector(
  private val model: AnonymousChatViewModel,
) : FlowCollector<XmppManager.ConnectionState.Authenticated> {
  /** Runs on each broadcast of an authenticated session. */
  override suspend fun emit(value: XmppManager.ConnectionState.Authenticated) {
    // Runs for every Authenticated emission, so each re-authentication refreshes again.
    model.refresh()
  }
}
