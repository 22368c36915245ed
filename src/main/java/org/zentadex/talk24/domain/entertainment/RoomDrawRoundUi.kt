/*
 * Read-only round state whose defaults describe an empty round; status defaults to "active".
 */
package org.zentadex.talk24.domain.entertainment

/**
 * UI-freundlicher Readonly-State einer RoomDraw-Runde.
 */
data class RoomDrawRoundUi(
    val roundId: String = "",
    val owner: String = "",
    val title: String = "",
    val prompt: String = "",
    val choices: List<String> = emptyList(),
    val drawing: String = "",
    val status: String = "active",
    val winner: String = "",
    val winnerNick: String = "",
    val startedAt: Long = 0L,
    val endsAt: Long = 0L,
    val finishedAt: Long = 0L
) {
    /**
     * Needs a non-blank roundId and an exact, case-sensitive "active" status, so a
     * default-constructed round is inactive.
     */
    val active: Boolean
        get() = roundId.isNotBlank() && status == "active"
}
