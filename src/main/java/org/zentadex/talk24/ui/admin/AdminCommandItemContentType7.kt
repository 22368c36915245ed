/*
 * Gives a lazy list the content type of item p1 via contentType.
 */
package org.zentadex.talk24.ui.admin

private class AdminCommandItemContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
