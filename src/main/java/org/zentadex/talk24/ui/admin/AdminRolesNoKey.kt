/*
 * A function that yields null for any argument it receives.
 */
package org.zentadex.talk24.ui.admin

private object AdminRolesNoKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
