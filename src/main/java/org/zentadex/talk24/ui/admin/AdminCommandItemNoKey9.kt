/*
 * Key function that ignores its argument and always returns null.
 */
package org.zentadex.talk24.ui.admin

private object AdminCommandItemNoKey9 : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
