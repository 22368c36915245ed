package org.zentadex.talk24.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import org.zentadex.talk24.model.SavedRoom

/** Switches to the saved-room feed for each emitted list of owner JIDs. */
internal class SavedRoomsFlatMapper(
    private val manager: XmppManager,
) {
    /**
     * The candidate owners go to the query as given, and emitAll returns only when that flow
     * completes.
     */
    suspend operator fun invoke(
        collector: FlowCollector<List<SavedRoom>>,
        candidateOwners: List<String>,
    ) = collector.emitAll(manager.savedRoomDao.getSavedRoomsForOwnersFlow(candidateOwners))
}
