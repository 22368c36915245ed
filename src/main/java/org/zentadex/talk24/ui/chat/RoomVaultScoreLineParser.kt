/*
 * Wraps parseRoomVaultScoreLine as a singleton function object.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.domain.entertainment.RoomVaultScoreUi
import org.zentadex.talk24.ui.entertainment.core.parseRoomVaultScoreLine

/** Egy pontszám-sor feldolgozása [RoomVaultScoreUi] értékké. */
internal object RoomVaultScoreLineParser : (String) -> RoomVaultScoreUi? {
    /**
     * A null result from the parser is returned unchanged.
     */
    override fun invoke(line: String): RoomVaultScoreUi? = parseRoomVaultScoreLine(line)
}
