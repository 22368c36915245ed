/*
 * Maps index p1 to a key by applying key to items[p1].
 */
package org.zentadex.talk24.ui.admin

private class AdminCommandItemKey6(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
