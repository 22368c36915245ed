/*
 * Adapts a per-comment content-type function into an index lookup for lazy lists.
 */
package org.zentadex.talk24.ui.mix

private class ContentTypeFromItem(
    private val contentType: (MixPostComment) -> String?,
    private val items: List<MixPostComment>,
) : (Int) -> String? {
    override fun invoke(index: Int): String? = contentType(items[index])
}
