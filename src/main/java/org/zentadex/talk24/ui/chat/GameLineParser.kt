/*
 * Function object handing a text line to parseRoomGameLine and returning its possibly null result.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.ui.entertainment.core.parseRoomGameLine

internal object GameLineParser : (String) -> RoomGameUi? {
    override operator fun invoke(line: String): RoomGameUi? = parseRoomGameLine(line)
}
