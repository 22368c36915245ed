/*
 * Function object mapping a draw round to its roundId string.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi

internal object DrawRoundIdSelector : (RoomDrawRoundUi) -> String {
    override operator fun invoke(draw: RoomDrawRoundUi): String = draw.roundId
}
