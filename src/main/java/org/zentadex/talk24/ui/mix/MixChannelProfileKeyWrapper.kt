/*
 * Maps a list index to the key that the key function gives for items[index].
 */
package org.zentadex.talk24.ui.mix

private class MixChannelProfileKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
