/*
 * A function that ignores its argument and always returns null.
 */
package org.zentadex.talk24.ui.mix

object MixChannelDetailItemsDefault : (Any) -> Nothing? by { null }
