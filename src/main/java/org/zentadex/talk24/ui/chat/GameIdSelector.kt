/*
 * Function object mapping a room game to its gameId string.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.domain.entertainment.RoomGameUi

internal object GameIdSelector : (RoomGameUi) -> String {
    override operator fun invoke(game: RoomGameUi): String = game.gameId
}
