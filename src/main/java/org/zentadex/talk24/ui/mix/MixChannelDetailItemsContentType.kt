/*
 * Turns a per-post content type function into an index lookup over the captured post list.
 */
package org.zentadex.talk24.ui.mix

@Suppress("ktlint:standard:function-naming")
class MixChannelDetailItemsContentType(
    private val contentType: (item: MixChannelPost) -> Any?,
    private val items: List<MixChannelPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
