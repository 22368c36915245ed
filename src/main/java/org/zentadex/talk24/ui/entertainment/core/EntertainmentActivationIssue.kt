/*
 * Reasons a descriptor can fail the room activation gate.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class EntertainmentActivationIssue {
    MissingOpenRoute,
    MissingScoreboardRoute,
    WalletAuditNotReady
}
