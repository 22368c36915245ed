package org.zentadex.talk24.data.xmpp

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.jivesoftware.smack.AbstractXMPPConnection

/**
 * Common base of the XMPP handlers: the application context, the manager's coroutine scope and
 * the connection the manager hands over through [onConnectionChanged].
 */
abstract class XmppBaseHandler(
    @get:JvmName("handlerContext")
    val context: Context,
    val scope: CoroutineScope,
) {

    /** The current connection, or null while disconnected. Set only by [onConnectionChanged]. */
    @get:JvmName("currentConnection")
    var connection: AbstractXMPPConnection? = null
        private set

    fun getConnection(): AbstractXMPPConnection? = connection

    fun getContext(): Context = context

    /**
     * Subclasses override this to detach listeners from the old connection and call super to
     * store the new one.
     */
    open fun onConnectionChanged(newConnection: AbstractXMPPConnection?) {
        connection = newConnection
    }
}
