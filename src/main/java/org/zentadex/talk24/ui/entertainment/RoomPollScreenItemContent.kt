/*
 * Renders the archived poll at one index of a lazy list as a PollResultsCard with its question,
 * options and vote total, plus the localized finished label.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.entertainment.RoomPollArchiveUi

class RoomPollScreenItemContent(
    val items: List<RoomPollArchiveUi>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or this throws; the LazyItemScope receiver is not used.
        val roomPollArchive = items[index]
        PollResultsCard(
            roomPollArchive.question,
            roomPollArchive.options,
            roomPollArchive.totalVotes,
            stringResource(R.string.room_poll_finished),
        )
    }
}
