/*
 * Maps a list index to the key of the permission there.
 */
package org.zentadex.talk24.ui.admin

private class AdminRolesKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<PlatformAdminPermission>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
