/*
 * Immutable vault round value with the same fields as the trivia round, but a prompt instead of a
 * question.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomVaultRoundUi(
    val roundId: String = "",
    val title: String = "",
    val prompt: String = "",
    val choices: List<String> = emptyList(),
    val status: String = "active",
    val winner: String = "",
    val winnerNick: String = "",
    val startedAt: Long = 0L,
    val endsAt: Long = 0L,
    val finishedAt: Long = 0L
) {
    /**
     * The status match is case-sensitive, so "Active" or a blank roundId gives false.
     */
    val active: Boolean get() = roundId.isNotBlank() && status == "active"
}
