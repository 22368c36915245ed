/*
 * Holds the fixed list of room activity modules and derives, from their descriptors, which store
 * product types can be bought and which purchase flow handles each one. The sets are computed
 * once, when the object is first used.
 */
package org.zentadex.talk24.ui.entertainment.core

/**
 * Client-side activity registry.
 */
object EntertainmentActivityRegistry {
    val roomModules: List<EntertainmentActivityModule> =
        listOf(
            PollActivityModule,
            TicTacToeActivityModule,
            AudioStageActivityModule,
            TriviaRushActivityModule,
            DrawGuessActivityModule,
            SpinBottleActivityModule,
            LudoWheelActivityModule,
            VaultHuntActivityModule,
            Slot777ActivityModule,
        )

    /**
     * A wallet-based game on the games tab is left out, so its product type later resolves to
     * Unsupported; duplicate product types collapse into one entry.
     */
    val purchasableRoomGameProductTypes: Set<String> =
        roomModules
            .map { it.descriptor }
            .filter { it.storeTab == "games" && !it.capabilities.usesWalletBalance }
            .map { it.storeProductType }
            .toSet()

    /** Purchasable room-game product types except Tic-Tac-Toe, which has its own purchase flow. */
    val purchasableGenericEntertainmentProductTypes: Set<String> =
        purchasableRoomGameProductTypes - "room_tictactoe"

    /**
     * "room_tictactoe" is checked first and maps to TicTacToe without any membership check; any
     * other type outside the generic set, such as "x", gives Unsupported.
     */
    fun roomGamePurchaseFlow(productType: String): EntertainmentRoomGamePurchaseFlow =
        when {
            productType == "room_tictactoe" ->
                EntertainmentRoomGamePurchaseFlow.TicTacToe

            productType in purchasableGenericEntertainmentProductTypes ->
                EntertainmentRoomGamePurchaseFlow.GenericEntertainment

            else -> EntertainmentRoomGamePurchaseFlow.Unsupported
        }
}
