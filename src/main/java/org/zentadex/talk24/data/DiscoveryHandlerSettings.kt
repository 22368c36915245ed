/*
 * Gives discovery handlers the manager's current settings snapshot.
 */
package org.zentadex.talk24.data

internal fun XmppManager.discoveryHandlerSettings(): AppSettings {
    return currentSettingsSnapshot()
}
