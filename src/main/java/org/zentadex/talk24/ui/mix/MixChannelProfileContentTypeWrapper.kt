/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package org.zentadex.talk24.ui.mix

private class MixChannelProfileContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
