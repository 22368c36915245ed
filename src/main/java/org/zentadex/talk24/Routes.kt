package org.zentadex.talk24

/** Route names of the profile, level, recharge, records, bag and store screens. */
object Routes {
    const val MY_PROFILE = "my-profile"
    const val PRESTIGE_LEVEL = "prestige-level"
    const val CRYPTO_RECHARGE = "crypto-recharge"
    const val IMPORTANT_RECORDS = "important-records"
    const val BAG = "bag"
    const val STORE = "store"
}
