/*
 * Lists the four flows a room game purchase can take.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class EntertainmentRoomGamePurchaseFlow {
    TicTacToe,
    GenericEntertainment,
    Blocked,
    Unsupported,
}
