/*
 * Holds the live entertainment state for a room as a set of state flows, each exposed twice: a
 * writable MutableStateFlow that other code sets directly, and a read-only StateFlow view of that
 * same holder for collectors. There are no methods, so data enters only when a mutable field is
 * assigned and leaves only when its paired view is collected. Every flow starts empty, false or
 * null, so collectors see that neutral value until something writes. Because StateFlow drops a new
 * value equal to the current one, assigning an equal list does not notify collectors.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.zentadex.talk24.domain.entertainment.EntertainmentScoreUi
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomDrawScoreUi
import org.zentadex.talk24.domain.entertainment.RoomGameScoreUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoScoreUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomSpinScoreUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaScoreUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultScoreUi
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendActivityStatus
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendModule

/**
 * The store takes no constructor parameters and holds no lock. Single reads and writes are
 * thread-safe because MutableStateFlow is. A read-then-write written as value = value + x is not
 * atomic, while MutableStateFlow.update retries until its compare-and-set succeeds.
 */
internal class RoomEntertainmentStateStore {
    /**
     * Starts false, so the room game counts as unavailable until a writer sets it to true.
     */
    val roomGameAvailableMutable = MutableStateFlow(false)
    val roomGameAvailable: StateFlow<Boolean> = roomGameAvailableMutable.asStateFlow()
    /**
     * Each list flow holds the whole current list, and an emission happens only when a list that
     * is not equal to the current one is assigned. Writers therefore replace the list instead of
     * changing its contents.
     */
    val activeRoomGamesMutable = MutableStateFlow<List<RoomGameUi>>(emptyList())
    val activeRoomGames: StateFlow<List<RoomGameUi>> = activeRoomGamesMutable.asStateFlow()
    /**
     * Room scores and the platform scores below share one element type but are separate flows, so
     * writing one never changes the other.
     */
    val roomGameScoresMutable = MutableStateFlow<List<RoomGameScoreUi>>(emptyList())
    val roomGameScores: StateFlow<List<RoomGameScoreUi>> = roomGameScoresMutable.asStateFlow()
    val platformGameScoresMutable = MutableStateFlow<List<RoomGameScoreUi>>(emptyList())
    val platformGameScores: StateFlow<List<RoomGameScoreUi>> = platformGameScoresMutable.asStateFlow()
    /**
     * Activity scores follow the same room/platform split, but use the generic
     * EntertainmentScoreUi instead of a per-game score type.
     */
    val roomEntertainmentActivityScoresMutable = MutableStateFlow<List<EntertainmentScoreUi>>(emptyList())
    val roomEntertainmentActivityScores: StateFlow<List<EntertainmentScoreUi>> =
        roomEntertainmentActivityScoresMutable.asStateFlow()
    val platformEntertainmentActivityScoresMutable = MutableStateFlow<List<EntertainmentScoreUi>>(emptyList())
    val platformEntertainmentActivityScores: StateFlow<List<EntertainmentScoreUi>> =
        platformEntertainmentActivityScoresMutable.asStateFlow()
    /**
     * Ludo, trivia, draw, spin and vault each follow the same pattern of three flows: active games
     * or rounds, room scores and platform scores.
     */
    val activeRoomLudoGamesMutable = MutableStateFlow<List<RoomLudoGameUi>>(emptyList())
    val activeRoomLudoGames: StateFlow<List<RoomLudoGameUi>> = activeRoomLudoGamesMutable.asStateFlow()
    val roomLudoScoresMutable = MutableStateFlow<List<RoomLudoScoreUi>>(emptyList())
    val roomLudoScores: StateFlow<List<RoomLudoScoreUi>> = roomLudoScoresMutable.asStateFlow()
    val platformLudoScoresMutable = MutableStateFlow<List<RoomLudoScoreUi>>(emptyList())
    val platformLudoScores: StateFlow<List<RoomLudoScoreUi>> = platformLudoScoresMutable.asStateFlow()
    val activeRoomTriviaRoundsMutable = MutableStateFlow<List<RoomTriviaRoundUi>>(emptyList())
    val activeRoomTriviaRounds: StateFlow<List<RoomTriviaRoundUi>> = activeRoomTriviaRoundsMutable.asStateFlow()
    val roomTriviaScoresMutable = MutableStateFlow<List<RoomTriviaScoreUi>>(emptyList())
    val roomTriviaScores: StateFlow<List<RoomTriviaScoreUi>> = roomTriviaScoresMutable.asStateFlow()
    val platformTriviaScoresMutable = MutableStateFlow<List<RoomTriviaScoreUi>>(emptyList())
    val platformTriviaScores: StateFlow<List<RoomTriviaScoreUi>> = platformTriviaScoresMutable.asStateFlow()
    val activeRoomDrawRoundsMutable = MutableStateFlow<List<RoomDrawRoundUi>>(emptyList())
    val activeRoomDrawRounds: StateFlow<List<RoomDrawRoundUi>> = activeRoomDrawRoundsMutable.asStateFlow()
    val roomDrawScoresMutable = MutableStateFlow<List<RoomDrawScoreUi>>(emptyList())
    val roomDrawScores: StateFlow<List<RoomDrawScoreUi>> = roomDrawScoresMutable.asStateFlow()
    val platformDrawScoresMutable = MutableStateFlow<List<RoomDrawScoreUi>>(emptyList())
    val platformDrawScores: StateFlow<List<RoomDrawScoreUi>> = platformDrawScoresMutable.asStateFlow()
    val activeRoomSpinRoundsMutable = MutableStateFlow<List<RoomSpinRoundUi>>(emptyList())
    val activeRoomSpinRounds: StateFlow<List<RoomSpinRoundUi>> = activeRoomSpinRoundsMutable.asStateFlow()
    val roomSpinScoresMutable = MutableStateFlow<List<RoomSpinScoreUi>>(emptyList())
    val roomSpinScores: StateFlow<List<RoomSpinScoreUi>> = roomSpinScoresMutable.asStateFlow()
    val platformSpinScoresMutable = MutableStateFlow<List<RoomSpinScoreUi>>(emptyList())
    val platformSpinScores: StateFlow<List<RoomSpinScoreUi>> = platformSpinScoresMutable.asStateFlow()
    val activeRoomVaultRoundsMutable = MutableStateFlow<List<RoomVaultRoundUi>>(emptyList())
    val activeRoomVaultRounds: StateFlow<List<RoomVaultRoundUi>> = activeRoomVaultRoundsMutable.asStateFlow()
    val roomVaultScoresMutable = MutableStateFlow<List<RoomVaultScoreUi>>(emptyList())
    val roomVaultScores: StateFlow<List<RoomVaultScoreUi>> = roomVaultScoresMutable.asStateFlow()
    val platformVaultScoresMutable = MutableStateFlow<List<RoomVaultScoreUi>>(emptyList())
    val platformVaultScores: StateFlow<List<RoomVaultScoreUi>> = platformVaultScoresMutable.asStateFlow()
    /**
     * Slot state reuses the spin round and score types, so slot data and spin data are told apart
     * only by which flow holds them.
     */
    val activeRoomSlotRoundsMutable = MutableStateFlow<List<RoomSpinRoundUi>>(emptyList())
    val activeRoomSlotRounds: StateFlow<List<RoomSpinRoundUi>> = activeRoomSlotRoundsMutable.asStateFlow()
    /**
     * Unlike the list flows, this one holds a single round and starts as null. Collectors must
     * handle the case where no slot result has been stored yet.
     */
    val lastRoomSlotResultMutable = MutableStateFlow<RoomSpinRoundUi?>(null)
    val lastRoomSlotResult: StateFlow<RoomSpinRoundUi?> = lastRoomSlotResultMutable.asStateFlow()
    val roomSlotScoresMutable = MutableStateFlow<List<RoomSpinScoreUi>>(emptyList())
    val roomSlotScores: StateFlow<List<RoomSpinScoreUi>> = roomSlotScoresMutable.asStateFlow()
    val platformSlotScoresMutable = MutableStateFlow<List<RoomSpinScoreUi>>(emptyList())
    val platformSlotScores: StateFlow<List<RoomSpinScoreUi>> = platformSlotScoresMutable.asStateFlow()
    /**
     * Backend statuses and the modules below are lists of core-package types and start empty like
     * the rest. An empty value here cannot be told apart from one that has not been written yet.
     */
    val roomEntertainmentBackendStatusesMutable = MutableStateFlow<List<EntertainmentBackendActivityStatus>>(emptyList())
    val roomEntertainmentBackendStatuses: StateFlow<List<EntertainmentBackendActivityStatus>> =
        roomEntertainmentBackendStatusesMutable.asStateFlow()
    val roomEntertainmentBackendModulesMutable = MutableStateFlow<List<EntertainmentBackendModule>>(emptyList())
    val roomEntertainmentBackendModules: StateFlow<List<EntertainmentBackendModule>> =
        roomEntertainmentBackendModulesMutable.asStateFlow()

}
