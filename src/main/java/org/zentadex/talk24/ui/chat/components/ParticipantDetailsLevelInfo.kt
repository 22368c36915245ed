/*
 * An immutable value that pairs a numeric level with a tier string.
 */
package org.zentadex.talk24.ui.chat.components

internal data class ParticipantDetailsLevelInfo(val level: Int, val tier: String)
