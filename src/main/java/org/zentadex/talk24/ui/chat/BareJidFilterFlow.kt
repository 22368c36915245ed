/*
 * Wraps an upstream string flow so each collection runs through BareJidFilterCollector, keeping
 * only strings equal to the view model's bare contact JID.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BareJidFilterFlow(
    private val upstream: Flow<String>,
    private val viewModel: ChatViewModel,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(BareJidFilterCollector(collector = collector, viewModel = viewModel))
    }
}
