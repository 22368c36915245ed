/*
 * Key function that returns null for any item, ignoring its argument.
 */
package org.zentadex.talk24.ui.mix

private object MixChannelProfileDefaultKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
