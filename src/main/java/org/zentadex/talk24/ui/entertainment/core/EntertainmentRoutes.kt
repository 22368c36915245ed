/*
 * Builds navigation route strings for room entertainment screens and holds the URI scheme and host
 * names for activity results. Each builder starts with a route constant, then adds the room JID
 * and any activity id as path segments passed through encodeRouteSegment. The two score routes
 * also append a scoreTab query parameter. roomActivityRoute maps an activity kind onto the
 * matching builder.
 */
package org.zentadex.talk24.ui.entertainment.core

import java.net.URLEncoder

object EntertainmentRoutes {
    const val RESULT_URI_SCHEME = "talk24"
    const val ACTIVITY_RESULT_HOST = "room-activity"
    const val ACTIVITY_SCOREBOARD_ROUTE = "room-activity-scores"
    const val TIC_TAC_TOE_ROOM_ROUTE = "room-games"
    const val TIC_TAC_TOE_SCORE_ROUTE = "room-game-scores"
    const val LUDO_WHEEL_ROOM_ROUTE = "room-ludo-wheel"
    const val VAULT_HUNT_ROOM_ROUTE = "room-vault-hunt"
    const val SLOT_777_ROOM_ROUTE = "room-slot-777"
    const val TRIVIA_RUSH_ROOM_ROUTE = "room-trivia-rush"
    const val DRAW_GUESS_ROOM_ROUTE = "room-draw-guess"
    const val SPIN_BOTTLE_ROOM_ROUTE = "room-spin-bottle"
    const val LEGACY_ROOM_GAME_RESULT_HOST = "room-game"

    fun roomTicTacToe(roomJid: String): String =
        "$TIC_TAC_TOE_ROOM_ROUTE/${encodeRouteSegment(roomJid)}"

    fun roomTicTacToeScores(
        roomJid: String,
        scoreTab: Int = 0,
    ): String {
        // scoreTab defaults to 0 and is appended unencoded; roomJid "a@b" with tab 1 gives
        // "room-game-scores/a%40b?scoreTab=1".
        return "$TIC_TAC_TOE_SCORE_ROUTE/${encodeRouteSegment(roomJid)}?scoreTab=$scoreTab"
    }

    fun roomActivityScoreboard(
        roomJid: String,
        activityId: String,
        scoreTab: Int = 0,
    ): String {
        // Each id is encoded separately, so a slash inside either cannot split the path: ("a@b",
        // "x/y", 2) gives "room-activity-scores/a%40b/x%2Fy?scoreTab=2".
        return "$ACTIVITY_SCOREBOARD_ROUTE/${encodeRouteSegment(roomJid)}/${encodeRouteSegment(activityId)}?scoreTab=$scoreTab"
    }

    fun roomLudoWheel(roomJid: String): String =
        "$LUDO_WHEEL_ROOM_ROUTE/${encodeRouteSegment(roomJid)}"

    fun roomVaultHunt(roomJid: String): String =
        "$VAULT_HUNT_ROOM_ROUTE/${encodeRouteSegment(roomJid)}"

    fun roomSlot777(roomJid: String): String =
        "$SLOT_777_ROOM_ROUTE/${encodeRouteSegment(roomJid)}"

    fun roomTriviaRush(roomJid: String): String =
        "$TRIVIA_RUSH_ROOM_ROUTE/${encodeRouteSegment(roomJid)}"

    fun roomDrawGuess(roomJid: String): String =
        "$DRAW_GUESS_ROOM_ROUTE/${encodeRouteSegment(roomJid)}"

    fun roomSpinBottle(roomJid: String): String =
        "$SPIN_BOTTLE_ROOM_ROUTE/${encodeRouteSegment(roomJid)}"

    fun roomActivityRoute(
        kind: EntertainmentActivityKind,
        roomJid: String,
    ): String? {
        // Any kind not matched here yields null, so callers must handle having no route.
        return when (kind) {
            EntertainmentActivityKind.TicTacToe -> roomTicTacToe(roomJid)
            // Audio stage has no route constant or builder, so its prefix is written inline.
            EntertainmentActivityKind.AudioStage -> "room-audio-stage/${encodeRouteSegment(roomJid)}"
            EntertainmentActivityKind.TriviaRush -> roomTriviaRush(roomJid)
            EntertainmentActivityKind.DrawGuess -> roomDrawGuess(roomJid)
            EntertainmentActivityKind.SpinBottle -> roomSpinBottle(roomJid)
            EntertainmentActivityKind.LudoWheel -> roomLudoWheel(roomJid)
            EntertainmentActivityKind.VaultHunt -> roomVaultHunt(roomJid)
            EntertainmentActivityKind.Slot777 -> roomSlot777(roomJid)
            else -> null
        }
    }

    /**
     * Uses form encoding with UTF-8: spaces become '+' rather than '%20', and characters such as
     * '@' and '/' become percent escapes.
     */
    fun encodeRouteSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8")
}
