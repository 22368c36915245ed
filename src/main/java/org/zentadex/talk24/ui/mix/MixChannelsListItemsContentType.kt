/*
 * Turns a per-channel content type function into an index lookup over the captured channel list.
 */
package org.zentadex.talk24.ui.mix

@Suppress("ktlint:standard:function-naming")
class MixChannelsListItemsContentType(
    private val contentType: (item: MixChannelItem) -> Any?,
    private val items: List<MixChannelItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
