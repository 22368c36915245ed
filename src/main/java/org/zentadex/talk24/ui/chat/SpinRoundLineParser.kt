/*
 * Function object handing a text line to parseRoomSpinLine and returning its possibly null result.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.ui.entertainment.core.parseRoomSpinLine

internal object SpinRoundLineParser : (String) -> RoomSpinRoundUi? {
    override operator fun invoke(line: String): RoomSpinRoundUi? = parseRoomSpinLine(line)
}
