package org.zentadex.talk24.ui.roster

/**
 * Plain value pair; equality and copy() cover both level and tier.
 */
data class ContactLevelInfo(val level: Int, val tier: String)
