/*
 * Enumerates exactly four announcement kinds; ordinals follow declaration order, VIP first.
 */
package org.zentadex.talk24.model

enum class AnnouncementType { VIP, SILVER, GOLD, NORMAL }
