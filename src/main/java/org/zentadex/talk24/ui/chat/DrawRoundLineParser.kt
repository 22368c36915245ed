/*
 * Function object handing a text line to parseRoomDrawLine and returning its possibly null result.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.ui.entertainment.core.parseRoomDrawLine

internal object DrawRoundLineParser : (String) -> RoomDrawRoundUi? {
    override operator fun invoke(line: String): RoomDrawRoundUi? = parseRoomDrawLine(line)
}
