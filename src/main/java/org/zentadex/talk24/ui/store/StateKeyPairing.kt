package org.zentadex.talk24.ui.store

/**
 * Pairs the latest state key with its code so that both values travel together.
 */
internal suspend fun pairWithLong(stateKey: String, stateCode: Long): Pair<String, Long> =
    stateKey to stateCode
