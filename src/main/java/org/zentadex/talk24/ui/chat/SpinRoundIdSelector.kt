/*
 * Function object mapping a spin round to its roundId string.
 */
package org.zentadex.talk24.ui.chat

import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi

internal object SpinRoundIdSelector : (RoomSpinRoundUi) -> String {
    override operator fun invoke(round: RoomSpinRoundUi): String = round.roundId
}
