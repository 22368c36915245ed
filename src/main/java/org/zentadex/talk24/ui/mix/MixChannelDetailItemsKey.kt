/*
 * Applies the key function to the post at a given index of the captured list.
 */
package org.zentadex.talk24.ui.mix

@Suppress("ktlint:standard:function-naming")
class MixChannelDetailItemsKey(
    private val key: (item: MixChannelPost) -> Any,
    private val items: List<MixChannelPost>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
