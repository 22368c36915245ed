/*
 * Lists the nine room activity kinds a module reports as its kind.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class EntertainmentActivityKind {
    Poll,
    TicTacToe,
    AudioStage,
    TriviaRush,
    DrawGuess,
    SpinBottle,
    LudoWheel,
    VaultHunt,
    Slot777,
}
