/*
 * Both functions strip any resource after "/" and lowercase the jid before use, so ownership
 * checks ignore resource and case.
 */
package org.zentadex.talk24.ui.entertainment.core

import java.util.Locale
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.util.toUsername

fun deriveLocalEntertainmentNickname(ownerJid: String): String =
    toUsername(ownerJid.substringBefore("/").lowercase(Locale.US))

fun buildLudoFloatingActionPolicy(
    game: RoomLudoGameUi,
    currentBareJid: String,
): LudoFloatingActionPolicy {
    val normalizedBare = currentBareJid.substringBefore("/").lowercase(Locale.US)
    val currentSeat = game.seats.firstOrNull { it.seat == game.currentSeat }
    // Seated looks at every seat, while turn actor checks only the current one.
    val isSeated =
        game.seats.any {
            it.player.substringBefore("/").lowercase(Locale.US) == normalizedBare
        }
    // When no seat matches game.currentSeat, this compares null and yields false.
    val isTurnActor = currentSeat?.player?.substringBefore("/")?.lowercase(Locale.US) == normalizedBare
    // First seat number (1..4) not yet taken by any player
    val myOpenSeat =
        (1..4).firstOrNull { seat ->
            game.seats.none { it.seat == seat }
        }
    return LudoFloatingActionPolicy(
        isSeated,
        isTurnActor,
        myOpenSeat,
    )
}
