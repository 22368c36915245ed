/*
 * This key lambda ignores its item and always returns null.
 */
package org.zentadex.talk24.ui.roster.tabs

internal val RoomItemNullKey: (Any?) -> Nothing? = { null }
