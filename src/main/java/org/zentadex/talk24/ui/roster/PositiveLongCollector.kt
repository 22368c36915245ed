/*
 * Passes only strictly positive values downstream; zero and negative values are silently dropped.
 */
package org.zentadex.talk24.ui.roster

import kotlinx.coroutines.flow.FlowCollector

class PositiveLongCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value > 0) {
            downstream.emit(value)
        }
    }
}
