/*
 * Turns room entertainment data from the server into UI models, from two sources: pipe-separated
 * text lines, and XMPP data forms read field by field through formValue. Line parsers split on '|'
 * and trim each piece. Most of them also drop blank pieces, treat the first piece as the id or
 * player, and read the rest as key=value pairs through pipeAttributes. Form parsers read named
 * fields and return null when the id field is blank. Numbers that are missing or unparsable become
 * 0 (1 for the Ludo current seat), and a blank status becomes "active". The functions keep no
 * state.
 */
package org.zentadex.talk24.ui.entertainment.core

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.domain.entertainment.EntertainmentScoreUi
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomDrawScoreUi
import org.zentadex.talk24.domain.entertainment.RoomGameScoreUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoScoreUi
import org.zentadex.talk24.domain.entertainment.RoomLudoSeatUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomSpinScoreUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaScoreUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultScoreUi
import org.zentadex.talk24.util.formValue

/**
 * Positional format of eleven fields in fixed order: id, board, next, status, winner, playerX,
 * playerO, nickX, nickO, startedAt, finishedAt. Blank pieces are kept, so an empty field still
 * holds its index. Fewer than 11 pieces returns null, and pieces past index 10 are ignored. A
 * blank board becomes nine dots, and a blank next becomes "x".
 */
fun parseRoomGameLine(line: String): RoomGameUi? {
    val parts = line.split("|").map { it.trim() }
    if (parts.size < 11) return null
    return RoomGameUi(
        gameId = parts[0],
        board = parts[1].ifBlank { "........." },
        next = parts[2].ifBlank { "x" },
        status = parts[3].ifBlank { "active" },
        winner = parts[4],
        playerX = parts[5],
        playerO = parts[6],
        nickX = parts[7],
        nickO = parts[8],
        startedAt = parts[9].toLongOrNull() ?: 0L,
        finishedAt = parts[10].toLongOrNull() ?: 0L
    )
}

/**
 * Same model and defaults as parseRoomGameLine, so both sources agree on missing values; only a
 * blank game_id rejects the form.
 */
fun parseRoomGameResult(form: DataForm?): RoomGameUi? {
    val gameId = form.formValue("game_id")
    if (gameId.isBlank()) return null
    return RoomGameUi(
        gameId = gameId,
        board = form.formValue("board").ifBlank { "........." },
        next = form.formValue("next").ifBlank { "x" },
        status = form.formValue("status").ifBlank { "active" },
        winner = form.formValue("winner"),
        playerX = form.formValue("player_x"),
        playerO = form.formValue("player_o"),
        nickX = form.formValue("nick_x"),
        nickO = form.formValue("nick_o"),
        startedAt = form.formValue("started_at").toLongOrNull() ?: 0L,
        finishedAt = form.formValue("finished_at").toLongOrNull() ?: 0L
    )
}

/**
 * Seven positional fields: player, nickname, wins, draws, losses, points, lastPlayedAt. Blank
 * pieces are kept in place, a non-numeric count becomes 0, and fewer than 7 pieces returns null.
 */
fun parseRoomGameScoreLine(line: String): RoomGameScoreUi? {
    val parts = line.split("|").map { it.trim() }
    if (parts.size < 7) return null
    return RoomGameScoreUi(
        player = parts[0],
        nickname = parts[1],
        wins = parts[2].toIntOrNull() ?: 0,
        draws = parts[3].toIntOrNull() ?: 0,
        losses = parts[4].toIntOrNull() ?: 0,
        points = parts[5].toIntOrNull() ?: 0,
        lastPlayedAt = parts[6].toLongOrNull() ?: 0L
    )
}

fun parseEntertainmentScoreLine(line: String): EntertainmentScoreUi? {
    // Blank pieces are dropped before any indexing, so the positional branch below only lines up
    // when every field is non-blank.
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val userJid = parts.firstOrNull() ?: return null
    // A first piece containing '=' means the line has no leading player id, so it is rejected.
    if (userJid.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    // Purely positional line without key=value attributes
    if (parts.drop(1).none { it.contains("=") } && parts.size >= 7) {
        // The draws field is not stored; it only feeds plays, which is wins + draws + losses. For
        // "u@x|Ann|3|1|2|10|5000" this gives wins 3, plays 6, losses 2, points 10, lastPlayedAt
        // 5000.
        return EntertainmentScoreUi(
            player = userJid,
            nickname = parts[1],
            wins = parts[2].toIntOrNull() ?: 0,
            plays = (parts[2].toIntOrNull() ?: 0) + (parts[3].toIntOrNull() ?: 0) + (parts[4].toIntOrNull() ?: 0),
            losses = parts[4].toIntOrNull() ?: 0,
            points = parts[5].toIntOrNull() ?: 0,
            lastPlayedAt = parts[6].toLongOrNull() ?: 0L
        )
    }
    // Attribute form, for example "u@x|nickname=Ann|wins=2|plays=5" gives nickname Ann, wins 2,
    // plays 5, and 0 for losses, points and lastPlayedAt. A short line with no '=' pieces also
    // ends up here and yields only the player with all defaults.
    return EntertainmentScoreUi(
        player = userJid,
        nickname = attrs["nickname"].orEmpty(),
        wins = attrs["wins"]?.toIntOrNull() ?: 0,
        plays = attrs["plays"]?.toIntOrNull() ?: 0,
        losses = attrs["losses"]?.toIntOrNull() ?: 0,
        points = attrs["points"]?.toIntOrNull() ?: 0,
        lastPlayedAt = attrs["last_played_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Ludo state is an id followed by key=value pieces. The seats value is handed to
 * parseRoomLudoSeats, so it cannot contain '|' but may use ':', ';' and ','. currentSeat defaults
 * to 1, while the other numbers default to 0.
 */
fun parseRoomLudoLine(line: String): RoomLudoGameUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val gameId = parts.firstOrNull() ?: return null
    if (gameId.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomLudoGameUi(
        gameId = gameId,
        title = attrs["title"].orEmpty(),
        status = attrs["status"].orEmpty().ifBlank { "active" },
        currentSeat = attrs["current_seat"]?.toIntOrNull() ?: 1,
        lastRoll = attrs["last_roll"]?.toIntOrNull() ?: 0,
        actionRoll = attrs["action_roll"]?.toIntOrNull() ?: 0,
        actionType = attrs["action_type"].orEmpty(),
        winner = attrs["winner"]?.toIntOrNull() ?: 0,
        sixStreak = attrs["six_streak"]?.toIntOrNull() ?: 0,
        seats = parseRoomLudoSeats(attrs["seats"].orEmpty()),
        startedAt = attrs["started_at"]?.toLongOrNull() ?: 0L,
        finishedAt = attrs["finished_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Form variant with the same defaults as parseRoomLudoLine; the seats field uses the same
 * encoding.
 */
fun parseRoomLudoResult(form: DataForm?): RoomLudoGameUi? {
    val gameId = form.formValue("game_id")
    if (gameId.isBlank()) return null
    return RoomLudoGameUi(
        gameId = gameId,
        title = form.formValue("title"),
        status = form.formValue("status").ifBlank { "active" },
        currentSeat = form.formValue("current_seat").toIntOrNull() ?: 1,
        lastRoll = form.formValue("last_roll").toIntOrNull() ?: 0,
        actionRoll = form.formValue("action_roll").toIntOrNull() ?: 0,
        actionType = form.formValue("action_type"),
        winner = form.formValue("winner").toIntOrNull() ?: 0,
        sixStreak = form.formValue("six_streak").toIntOrNull() ?: 0,
        seats = parseRoomLudoSeats(form.formValue("seats")),
        startedAt = form.formValue("started_at").toLongOrNull() ?: 0L,
        finishedAt = form.formValue("finished_at").toLongOrNull() ?: 0L
    )
}

/**
 * Ludo scores carry wins, plays and points but no losses; a missing attribute becomes 0 or empty.
 */
fun parseRoomLudoScoreLine(line: String): RoomLudoScoreUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val userJid = parts.firstOrNull() ?: return null
    if (userJid.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomLudoScoreUi(
        player = userJid,
        nickname = attrs["nickname"].orEmpty(),
        wins = attrs["wins"]?.toIntOrNull() ?: 0,
        plays = attrs["plays"]?.toIntOrNull() ?: 0,
        points = attrs["points"]?.toIntOrNull() ?: 0,
        lastPlayedAt = attrs["last_played_at"]?.toLongOrNull() ?: 0L
    )
}

// Seat entries are separated by ';' (or ',' when no ';' occurs); each entry is colon-separated
// with at least five fields and an optional sixth field listing up to four piece positions.
private fun parseRoomLudoSeats(raw: String): List<RoomLudoSeatUi> {
    // ';' is preferred because the optional piece list inside an entry is comma-separated. With
    // only ',' present, each comma starts a new entry, so such input works only for entries
    // without a piece list. For example, "1:a@x:Ann:12:3:0,5;2:b@x:Bo:0:0" gives seat 1 with pawns
    // [0,5,-1,-1] and seat 2 with pawns [0,0,0,0].
    val separator = if (raw.contains(";")) ";" else ","
    return raw.split(separator)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .mapNotNull { token ->
            val parts = token.split(":")
            // Entries with fewer than five colon fields are dropped, and a non-numeric seat number
            // drops the entry through the labeled return.
            when {
                parts.size >= 5 -> RoomLudoSeatUi(
                    seat = parts[0].toIntOrNull() ?: return@mapNotNull null,
                    player = parts[1],
                    nickname = parts[2],
                    position = parts[3].toIntOrNull() ?: 0,
                    pawns = parts.getOrNull(5)?.let { pieceRaw ->
                        val values = pieceRaw.split(",").map { it.toIntOrNull() ?: -1 }
                        // Unparsable piece values become -1, and the list is padded with -1 to
                        // four entries, then cut to four. For example, "3,7" becomes [3,7,-1,-1].
                        // Without a sixth field, all four pawns copy the position, or become -1 if
                        // the position is not a number, even though position itself then falls
                        // back to 0.
                        values + List((4 - values.size).coerceAtLeast(0)) { -1 }
                    }?.take(4) ?: List(4) { parts[3].toIntOrNull() ?: -1 },
                    score = parts[4].toIntOrNull() ?: 0
                )
                else -> null
            }
        }
}

/**
 * Trivia round: id, then key=value pieces. choices is a comma list parsed by parseChoices, and
 * endsAt, like the other times, defaults to 0 when absent.
 */
fun parseRoomTriviaLine(line: String): RoomTriviaRoundUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val roundId = parts.firstOrNull() ?: return null
    if (roundId.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomTriviaRoundUi(
        roundId = roundId,
        title = attrs["title"].orEmpty(),
        question = attrs["question"].orEmpty(),
        choices = attrs["choices"].orEmpty().parseChoices(),
        status = attrs["status"].orEmpty().ifBlank { "active" },
        winner = attrs["winner"].orEmpty(),
        winnerNick = attrs["winner_nick"].orEmpty(),
        startedAt = attrs["started_at"]?.toLongOrNull() ?: 0L,
        endsAt = attrs["ends_at"]?.toLongOrNull() ?: 0L,
        finishedAt = attrs["finished_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Form variant keyed by round_id, with the same defaults as the line form.
 */
fun parseRoomTriviaResult(form: DataForm?): RoomTriviaRoundUi? {
    val roundId = form.formValue("round_id")
    if (roundId.isBlank()) return null
    return RoomTriviaRoundUi(
        roundId = roundId,
        title = form.formValue("title"),
        question = form.formValue("question"),
        choices = form.formValue("choices").parseChoices(),
        status = form.formValue("status").ifBlank { "active" },
        winner = form.formValue("winner"),
        winnerNick = form.formValue("winner_nick"),
        startedAt = form.formValue("started_at").toLongOrNull() ?: 0L,
        endsAt = form.formValue("ends_at").toLongOrNull() ?: 0L,
        finishedAt = form.formValue("finished_at").toLongOrNull() ?: 0L
    )
}

/**
 * Same shape as the Ludo score line: wins, plays, points and lastPlayedAt, each defaulting to 0.
 */
fun parseRoomTriviaScoreLine(line: String): RoomTriviaScoreUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val userJid = parts.firstOrNull() ?: return null
    if (userJid.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomTriviaScoreUi(
        player = userJid,
        nickname = attrs["nickname"].orEmpty(),
        wins = attrs["wins"]?.toIntOrNull() ?: 0,
        plays = attrs["plays"]?.toIntOrNull() ?: 0,
        points = attrs["points"]?.toIntOrNull() ?: 0,
        lastPlayedAt = attrs["last_played_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * The prompt is read from the "question" key, not a "prompt" key. The drawing value is kept as the
 * raw string and cannot contain '|', because the line is split on it.
 */
fun parseRoomDrawLine(line: String): RoomDrawRoundUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val roundId = parts.firstOrNull() ?: return null
    if (roundId.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomDrawRoundUi(
        roundId = roundId,
        owner = attrs["owner"].orEmpty(),
        title = attrs["title"].orEmpty(),
        prompt = attrs["question"].orEmpty(),
        choices = attrs["choices"].orEmpty().parseChoices(),
        drawing = attrs["drawing"].orEmpty(),
        status = attrs["status"].orEmpty().ifBlank { "active" },
        winner = attrs["winner"].orEmpty(),
        winnerNick = attrs["winner_nick"].orEmpty(),
        startedAt = attrs["started_at"]?.toLongOrNull() ?: 0L,
        endsAt = attrs["ends_at"]?.toLongOrNull() ?: 0L,
        finishedAt = attrs["finished_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Form variant: prompt again comes from the "question" field, and owner and drawing are copied
 * unchanged.
 */
fun parseRoomDrawResult(form: DataForm?): RoomDrawRoundUi? {
    val roundId = form.formValue("round_id")
    if (roundId.isBlank()) return null
    return RoomDrawRoundUi(
        roundId = roundId,
        owner = form.formValue("owner"),
        title = form.formValue("title"),
        prompt = form.formValue("question"),
        choices = form.formValue("choices").parseChoices(),
        drawing = form.formValue("drawing"),
        status = form.formValue("status").ifBlank { "active" },
        winner = form.formValue("winner"),
        winnerNick = form.formValue("winner_nick"),
        startedAt = form.formValue("started_at").toLongOrNull() ?: 0L,
        endsAt = form.formValue("ends_at").toLongOrNull() ?: 0L,
        finishedAt = form.formValue("finished_at").toLongOrNull() ?: 0L
    )
}

/**
 * Same score shape as the other round-based games.
 */
fun parseRoomDrawScoreLine(line: String): RoomDrawScoreUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val userJid = parts.firstOrNull() ?: return null
    if (userJid.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomDrawScoreUi(
        player = userJid,
        nickname = attrs["nickname"].orEmpty(),
        wins = attrs["wins"]?.toIntOrNull() ?: 0,
        plays = attrs["plays"]?.toIntOrNull() ?: 0,
        points = attrs["points"]?.toIntOrNull() ?: 0,
        lastPlayedAt = attrs["last_played_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Spin rounds reuse the trivia layout but store the "question" key as prompt.
 */
fun parseRoomSpinLine(line: String): RoomSpinRoundUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val roundId = parts.firstOrNull() ?: return null
    if (roundId.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomSpinRoundUi(
        roundId = roundId,
        title = attrs["title"].orEmpty(),
        prompt = attrs["question"].orEmpty(),
        choices = attrs["choices"].orEmpty().parseChoices(),
        status = attrs["status"].orEmpty().ifBlank { "active" },
        winner = attrs["winner"].orEmpty(),
        winnerNick = attrs["winner_nick"].orEmpty(),
        startedAt = attrs["started_at"]?.toLongOrNull() ?: 0L,
        endsAt = attrs["ends_at"]?.toLongOrNull() ?: 0L,
        finishedAt = attrs["finished_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Form variant of parseRoomSpinLine, with the same field names and defaults.
 */
fun parseRoomSpinResult(form: DataForm?): RoomSpinRoundUi? {
    val roundId = form.formValue("round_id")
    if (roundId.isBlank()) return null
    return RoomSpinRoundUi(
        roundId = roundId,
        title = form.formValue("title"),
        prompt = form.formValue("question"),
        choices = form.formValue("choices").parseChoices(),
        status = form.formValue("status").ifBlank { "active" },
        winner = form.formValue("winner"),
        winnerNick = form.formValue("winner_nick"),
        startedAt = form.formValue("started_at").toLongOrNull() ?: 0L,
        endsAt = form.formValue("ends_at").toLongOrNull() ?: 0L,
        finishedAt = form.formValue("finished_at").toLongOrNull() ?: 0L
    )
}

/**
 * Same score shape; parseRoomSlotScoreLine also routes through here.
 */
fun parseRoomSpinScoreLine(line: String): RoomSpinScoreUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val userJid = parts.firstOrNull() ?: return null
    if (userJid.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomSpinScoreUi(
        player = userJid,
        nickname = attrs["nickname"].orEmpty(),
        wins = attrs["wins"]?.toIntOrNull() ?: 0,
        plays = attrs["plays"]?.toIntOrNull() ?: 0,
        points = attrs["points"]?.toIntOrNull() ?: 0,
        lastPlayedAt = attrs["last_played_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Vault rounds use the same layout as spin rounds, with the "question" key stored as prompt.
 */
fun parseRoomVaultLine(line: String): RoomVaultRoundUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val roundId = parts.firstOrNull() ?: return null
    if (roundId.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomVaultRoundUi(
        roundId = roundId,
        title = attrs["title"].orEmpty(),
        prompt = attrs["question"].orEmpty(),
        choices = attrs["choices"].orEmpty().parseChoices(),
        status = attrs["status"].orEmpty().ifBlank { "active" },
        winner = attrs["winner"].orEmpty(),
        winnerNick = attrs["winner_nick"].orEmpty(),
        startedAt = attrs["started_at"]?.toLongOrNull() ?: 0L,
        endsAt = attrs["ends_at"]?.toLongOrNull() ?: 0L,
        finishedAt = attrs["finished_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Form variant keyed by round_id, rejecting a blank id.
 */
fun parseRoomVaultResult(form: DataForm?): RoomVaultRoundUi? {
    val roundId = form.formValue("round_id")
    if (roundId.isBlank()) return null
    return RoomVaultRoundUi(
        roundId = roundId,
        title = form.formValue("title"),
        prompt = form.formValue("question"),
        choices = form.formValue("choices").parseChoices(),
        status = form.formValue("status").ifBlank { "active" },
        winner = form.formValue("winner"),
        winnerNick = form.formValue("winner_nick"),
        startedAt = form.formValue("started_at").toLongOrNull() ?: 0L,
        endsAt = form.formValue("ends_at").toLongOrNull() ?: 0L,
        finishedAt = form.formValue("finished_at").toLongOrNull() ?: 0L
    )
}

/**
 * Same score shape as the spin, draw and trivia score lines.
 */
fun parseRoomVaultScoreLine(line: String): RoomVaultScoreUi? {
    val parts = line.split("|").map { it.trim() }.filter { it.isNotBlank() }
    val userJid = parts.firstOrNull() ?: return null
    if (userJid.contains("=")) return null
    val attrs = pipeAttributes(parts.drop(1))
    return RoomVaultScoreUi(
        player = userJid,
        nickname = attrs["nickname"].orEmpty(),
        wins = attrs["wins"]?.toIntOrNull() ?: 0,
        plays = attrs["plays"]?.toIntOrNull() ?: 0,
        points = attrs["points"]?.toIntOrNull() ?: 0,
        lastPlayedAt = attrs["last_played_at"]?.toLongOrNull() ?: 0L
    )
}

/**
 * Splits on commas, trims, and drops empty entries, so " a, ,b " becomes [a, b]; a choice
 * therefore cannot contain a comma.
 */
private fun String.parseChoices(): List<String> =
    split(",").map { it.trim() }.filter { it.isNotBlank() }

/**
 * The key is the text before the first '=', and the value is the text after it, so "title=A=B"
 * maps title to "A=B". A piece with no '=' maps to an empty value, and because toMap is used, a
 * repeated key keeps its last value.
 */
fun pipeAttributes(parts: List<String>): Map<String, String> =
    parts.mapNotNull { part ->
        val key = part.substringBefore("=").trim()
        // A piece such as "=x" has a blank key and is skipped rather than stored under "".
        if (key.isBlank()) return@mapNotNull null
        key to part.substringAfter("=", "").trim()
    }.toMap()

/** Slot 777 rounds and scores use the spin round's line format and types. */
fun parseRoomSlotLine(line: String): RoomSpinRoundUi? = parseRoomSpinLine(line)

fun parseRoomSlotScoreLine(line: String): RoomSpinScoreUi? = parseRoomSpinScoreLine(line)
