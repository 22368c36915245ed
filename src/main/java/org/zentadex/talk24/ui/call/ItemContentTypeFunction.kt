/*
 * Adapts an item-based contentType lambda to an index-based one through items[index].
 */
package org.zentadex.talk24.ui.call

class ItemContentTypeFunction(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
