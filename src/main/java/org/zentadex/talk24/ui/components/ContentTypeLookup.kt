package org.zentadex.talk24.ui.components

/** Default content type for list items: none. */
internal val mucInviteDefaultContentType: (Any?) -> Any? = { null }

/** Maps a list index to the content type of the item at that index. */
private class ContentTypeLookup(
    private val items: List<String>,
    private val typeFn: (String) -> Any?,
) : (Int) -> Any? {
    /**
     * The index must be within items. With mucInviteDefaultContentType, every item gets a null
     * type.
     */
    override fun invoke(index: Int): Any? = typeFn(items[index])
}
