/*
 * Turns a lazy-list index into the key of the comment at that index.
 */
package org.zentadex.talk24.ui.mix

private class KeyFromItem(
    private val key: (MixPostComment) -> String,
    private val items: List<MixPostComment>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
