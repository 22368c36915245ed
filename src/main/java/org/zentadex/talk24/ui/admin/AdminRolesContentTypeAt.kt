/*
 * Maps a list index to the content type of that permission item.
 */
package org.zentadex.talk24.ui.admin

private class AdminRolesContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<PlatformAdminPermission>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
