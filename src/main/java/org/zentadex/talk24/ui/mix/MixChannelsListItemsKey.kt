/*
 * Applies the key function to the channel at a given index of the captured list.
 */
package org.zentadex.talk24.ui.mix

@Suppress("ktlint:standard:function-naming")
class MixChannelsListItemsKey(
    private val key: (item: MixChannelItem) -> Any,
    private val items: List<MixChannelItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
