/*
 * Turns a birth date into an AstrologySnapshot. buildAstrologySnapshot checks the ranges, works
 * out the age against the device's current date, then looks up the western sign from day and month
 * and the Chinese sign from the year alone. Each lookup returns a string resource id paired with a
 * symbol, which is copied into the snapshot. An out-of-range or future date gives null instead.
 */
package org.zentadex.talk24.ui.profile

import java.util.Calendar

import org.zentadex.talk24.R

/**
 * Returns null instead of throwing, so callers must handle a missing snapshot.
 */
fun buildAstrologySnapshot(day: Int, month: Int, year: Int): AstrologySnapshot? {
    // Day is only checked against 1..31, so the same bound applies to every month.
    if (day !in 1..31 || month !in 1..12 || year !in 1900..2100) return null

    val today = Calendar.getInstance()
    val currentYear = today.get(Calendar.YEAR)
    val currentMonth = today.get(Calendar.MONTH) + 1
    val currentDay = today.get(Calendar.DAY_OF_MONTH)

    // Calendar.MONTH counts from zero, hence the +1 above. If this year's birthday has not come
    // yet, one is subtracted: born 15 June 2000, today 10 June 2024 gives 24 - 1 = 23.
    var age = currentYear - year
    if (currentMonth < month || (currentMonth == month && currentDay < day)) {
        age -= 1
    }
    // A birth date later than today gives a negative age and is rejected.
    if (age < 0) return null

    val (westernNameRes, westernSymbol) = westernZodiac(day, month)
    val (chineseNameRes, chineseSymbol) = chineseZodiac(year)

    return AstrologySnapshot(
        age = age,
        westernNameRes = westernNameRes,
        westernSymbol = westernSymbol,
        chineseNameRes = chineseNameRes,
        chineseSymbol = chineseSymbol,
    )
}

/**
 * Each month's threshold is the last day that still belongs to the earlier sign. For example, 19
 * January is Capricorn and 20 January is Aquarius. The else branch handles December.
 */
private fun westernZodiac(day: Int, month: Int): Pair<Int, String> = when (month) {
    1 -> if (day <= 19) R.string.zodiac_capricorn to "♑" else R.string.zodiac_aquarius to "♒"
    2 -> if (day <= 18) R.string.zodiac_aquarius to "♒" else R.string.zodiac_pisces to "♓"
    3 -> if (day <= 20) R.string.zodiac_pisces to "♓" else R.string.zodiac_aries to "♈"
    4 -> if (day <= 19) R.string.zodiac_aries to "♈" else R.string.zodiac_taurus to "♉"
    5 -> if (day <= 20) R.string.zodiac_taurus to "♉" else R.string.zodiac_gemini to "♊"
    6 -> if (day <= 20) R.string.zodiac_gemini to "♊" else R.string.zodiac_cancer to "♋"
    7 -> if (day <= 22) R.string.zodiac_cancer to "♋" else R.string.zodiac_leo to "♌"
    8 -> if (day <= 22) R.string.zodiac_leo to "♌" else R.string.zodiac_virgo to "♍"
    9 -> if (day <= 22) R.string.zodiac_virgo to "♍" else R.string.zodiac_libra to "♎"
    10 -> if (day <= 22) R.string.zodiac_libra to "♎" else R.string.zodiac_scorpio to "♏"
    11 -> if (day <= 21) R.string.zodiac_scorpio to "♏" else R.string.zodiac_sagittarius to "♐"
    else -> if (day <= 21) R.string.zodiac_sagittarius to "♐" else R.string.zodiac_capricorn to "♑"
}

/**
 * Keyed only by calendar year, so the day and month play no part.
 */
private fun chineseZodiac(year: Int): Pair<Int, String> {
    // The twelve-year cycle is offset so that year 4 maps to the rat.
    val index = Math.floorMod(year - 4, 12)
    // floorMod keeps the index in 0..11. For example, 2000 gives floorMod(1996, 12) = 4, which is
    // the dragon.
    return when (index) {
        0 -> R.string.chinese_zodiac_rat to "鼠"
        1 -> R.string.chinese_zodiac_ox to "牛"
        2 -> R.string.chinese_zodiac_tiger to "虎"
        3 -> R.string.chinese_zodiac_rabbit to "兔"
        4 -> R.string.chinese_zodiac_dragon to "龍"
        5 -> R.string.chinese_zodiac_snake to "蛇"
        6 -> R.string.chinese_zodiac_horse to "馬"
        7 -> R.string.chinese_zodiac_goat to "羊"
        8 -> R.string.chinese_zodiac_monkey to "猴"
        9 -> R.string.chinese_zodiac_rooster to "雞"
        10 -> R.string.chinese_zodiac_dog to "狗"
        else -> R.string.chinese_zodiac_pig to "豬"
    }
}
