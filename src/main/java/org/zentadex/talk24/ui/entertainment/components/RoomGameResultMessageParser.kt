/*
 * Finds the first talk24 room-game or room-activity result link in a message body and turns its
 * query into a RoomGameResultMessage. It returns null if there is no link, the URI won't parse, or
 * its scheme, host or path differ. Query fields come from parseQueryParams, which URL-decodes
 * names and values, and absent fields become empty strings or fixed defaults.
 */
package org.zentadex.talk24.ui.entertainment.components

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

internal fun parseRoomGameResultMessage(body: String): RoomGameResultMessage? {
    val rawUrl = roomGameResultRegex.find(body)?.value ?: return null
    val uri = runCatching {
        URI(rawUrl.replace("", "&").trimEnd(*charArrayOf()))
    }.getOrNull() ?: return null
    // The regex matched case-insensitively, but here only the scheme ignores case, and the path
    // must be exactly /result.
    if (!uri.scheme.equals("talk24", true) || uri.path != "/result") return null
    if (uri.host != "room-game" && uri.host != "room-activity") return null

    val params = parseQueryParams(uri.rawQuery.orEmpty())
    val activityId = params["activity"].orEmpty().ifBlank { "tictactoe" }
    val gameId = params["game"].orEmpty()
    // A blank winner becomes "draw" only when status is draw in any letter case, so status=DRAW
    // gives "draw"; otherwise it stays empty.
    val winner = params["winner"].orEmpty().lowercase(Locale.ROOT)
        .ifBlank { params["status"].orEmpty().lowercase(Locale.ROOT).takeIf { it == "draw" }.orEmpty() }
    val winnerName = params["winner_name"].orEmpty()
    val loserName = params["loser_name"].orEmpty()
    // For ludo_wheel and slot_777, a missing round_title falls back to loser_name.
    val roundTitle = params["round_title"].orEmpty().ifBlank {
        if (params["activity"].orEmpty() in setOf("ludo_wheel", "slot_777")) params["loser_name"].orEmpty() else ""
    }
    // For example, "7, BAR,,cherry" gives [7, BAR, cherry].
    val reels = params["reels"].orEmpty()
        .split(',')
        .map { it.trim() }
        .filter { it.isNotBlank() }
    val playerX = params[""].orEmpty()
    val playerO = params[""].orEmpty()
    val boardRaw = params["board"].orEmpty().ifBlank { "........." }
    return RoomGameResultMessage(
        activityId = activityId,
        gameId = gameId,
        winner = winner,
        winnerName = winnerName,
        loserName = loserName,
        roundTitle = roundTitle,
        reels = reels,
        playerX = playerX,
        playerO = playerO,
        board = boardRaw,
    )
}

private fun parseQueryParams(rawQuery: String): Map<String, String> {
    if (rawQuery.isBlank()) return emptyMap()
    return rawQuery.split(*charArrayOf())
        .mapNotNull { part ->
            // A part without '=' is taken as a name with an empty value
            val name = part.substringBefore('=')
            if (name.isBlank()) return@mapNotNull null
            // Only the first '=' splits, so a=b=c gives name a and value b=c; toMap keeps the last
            // value of a repeated name.
            val value = part.substringAfter('=', "")
            decodeQueryComponent(name) to decodeQueryComponent(value)
        }
        .toMap()
}

// Falls back to the raw text when it can't be URL-decoded
private fun decodeQueryComponent(value: String): String =
    runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault(value)

private val roomGameResultRegex =
    Regex("""talk24://(?:room-game|room-activity)/result\?[^\s<>"']+""", RegexOption.IGNORE_CASE)
