/*
 * Turns raw slot reel symbols into what the slot UI shows. normalizeSlotSymbols cleans input into
 * exactly three reels, slot777Tier ranks those reels as a tier, and slot777VisualSymbol fills a
 * reel grid whose middle row holds the real symbols.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R

internal fun slot777Tier(symbols: List<String>, waiting: Boolean): Slot777Tier {
    // A "?" reel, such as one padded in by normalizeSlotSymbols, makes the result count as waiting
    // before any win check.
    if (waiting || symbols.contains("?")) {
        return Slot777Tier(
            labelRes = R.string.slot_777_tier_waiting,
            accent = Color(0xFFFDE68A),
            isWinning = false
        )
    }
    // Checked before the distinct count, so three sevens rank as jackpot rather than triple.
    if (symbols.all { it == "7" }) {
        return Slot777Tier(
            labelRes = R.string.slot_777_tier_jackpot,
            accent = Color(0xFFFFD166),
            isWinning = true
        )
    }
    // Counts the different symbols: for example, ["bell", "bell", "coin"] gives 2, which is a
    // pair.
    return when (symbols.distinct().size) {
        1 -> Slot777Tier(
            labelRes = R.string.slot_777_tier_triple,
            accent = Color(0xFF22D3EE),
            isWinning = true
        )
        2 -> Slot777Tier(
            labelRes = R.string.slot_777_tier_pair,
            accent = Color(0xFFA78BFA),
            isWinning = true
        )
        else -> Slot777Tier(
            labelRes = R.string.slot_777_tier_spin,
            accent = Color(0xFF86EFAC),
            isWinning = false
        )
    }
}

internal fun normalizeSlotSymbols(symbols: List<String>): List<String> {
    val cleanSymbols = symbols
        .map { it.trim() }
        .filter { it.isNotBlank() && it != "server_reels" }

    // Pad with placeholders so there are always exactly three reels
    return (cleanSymbols + List(3) { "?" }).take(3)
}

internal fun slot777VisualSymbol(symbols: List<String>, row: Int, col: Int): String {
    val palette = listOf("7", "star", "diamond", "bell", "cherry", "coin")
    // Only the middle row shows the actual reels, and a missing column shows "?".
    if (row == 1) {
        return symbols.getOrElse(col) { "?" }
    }

    val salt = symbols.joinToString("|")
    // Filler cells mix position with the sum of the joined symbols' char codes. The same symbols
    // therefore always draw the same filler. For example, row 0, column 0 uses that sum modulo 6.
    val index = (row * 11) + (col * 7) + salt.fold(0) { total, char -> total + char.code }
    return palette[(index + row + col) % palette.size]
}
