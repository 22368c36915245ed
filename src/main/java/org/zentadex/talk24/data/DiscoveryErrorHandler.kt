/*
 * Passes discovery failures on to the manager's general error reporting.
 */
package org.zentadex.talk24.data

internal fun XmppManager.discoveryErrorHandler(message: String, error: Throwable) {
    reportError(message, error)
}
