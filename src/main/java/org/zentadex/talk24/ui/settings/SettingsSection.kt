/*
 * Identifies each settings section, from Main through Account.
 */
package org.zentadex.talk24.ui.settings

enum class SettingsSection {
    Main,
    Appearance,
    Chat,
    Privacy,
    Network,
    Notifications,
    Security,
    TrustedDevices,
    Account
}
