/*
 * Wraps an upstream flow so that each collection drops its zero and negative values before they
 * reach the collector.
 */
package org.zentadex.talk24.ui.roster

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PositiveLongFlow(private val upstream: Flow<Long>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(PositiveLongCollector(collector))
    }
}
