/*
 * Enumerates seven game kinds, one constant each.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class RoomGameIdleKind {
    TicTacToe,
    Ludo,
    Trivia,
    DrawGuess,
    SpinBottle,
    Slot777,
    VaultHunt,
}
