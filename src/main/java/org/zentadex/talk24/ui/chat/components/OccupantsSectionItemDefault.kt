/*
 * Holds a private default lambda that ignores its argument and returns null.
 */
package org.zentadex.talk24.ui.chat.components

private val OccupantsSectionItemDefault: (Any?) -> Nothing? = { _ -> null }
