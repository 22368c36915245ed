/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package org.zentadex.talk24.ui.call

class ItemKeyFunction(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
