package org.zentadex.talk24

/** The profile hub's routes, as the hub's own navigate calls spell them. */
object Routes {
    const val MY_PROFILE = "my-profile"
    const val PRESTIGE_LEVEL = "prestige-level"
    const val CRYPTO_RECHARGE = "crypto-recharge"
    const val IMPORTANT_RECORDS = "important-records"
    const val BAG = "bag"
    const val STORE = "store"
}
