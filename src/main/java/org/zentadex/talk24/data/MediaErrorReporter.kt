package org.zentadex.talk24.data

/** Forwards media handler errors to the manager's shared reporting path. */
internal class MediaErrorReporter(
    private val receiver: XmppManager,
) : (String, Throwable) -> Unit by receiver::reportError
