package org.zentadex.talk24.ui.store

import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the store model on every emitted pair.
 */
internal class RefreshCollector(private val model: StoreViewModel) :
    FlowCollector<Pair<String, Long>> {
    /**
     * The pair's contents are ignored; every emission simply triggers a full refresh.
     */
    override suspend fun emit(value: Pair<String, Long>) {
        model.refresh()
    }
}
