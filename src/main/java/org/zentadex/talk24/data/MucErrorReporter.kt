package org.zentadex.talk24.data

/** Forwards MUC handler errors to the manager's shared reporting path. */
internal class MucErrorReporter(
    private val receiver: XmppManager,
) : (String, Throwable) -> Unit by receiver::reportError
