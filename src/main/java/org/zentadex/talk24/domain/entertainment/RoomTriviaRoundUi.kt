/*
 * Immutable trivia round value whose defaults let an all-default instance stand for no round.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomTriviaRoundUi(
    val roundId: String = "",
    val title: String = "",
    val question: String = "",
    val choices: List<String> = emptyList(),
    val status: String = "active",
    val winner: String = "",
    val winnerNick: String = "",
    val startedAt: Long = 0L,
    val endsAt: Long = 0L,
    val finishedAt: Long = 0L
) {
    /**
     * The default has status "active" but a blank roundId, so it yields false here.
     */
    val active: Boolean get() = roundId.isNotBlank() && status == "active"
}
