package org.zentadex.talk24.ui.roster

/**
 * Técnico (Service Discovery / registro) — ocultar comandos de administración/tienda del catálogo.
 *
 * Regla: oculta todo lo que haga parte del ecosistema talk24-store (salvo la lista permitida) y comandos muc/admin.
 *
 * Receptor: XEP-0050 command node (may be null)
 */
fun String?.isManagementCommandNode(): Boolean {
    // A missing node is never treated as a management command.
    if (this == null) return false

    // NO ocultar comandos de cliente que sí deben verse.
    val onAllowList = setOf(
        // Wallet / stats
        "talk24-store/wallet",

        // Tienda
        "talk24-store/products",
        "talk24-store/subscriptions",
        "talk24-store/buy-entry",
        "talk24-store/activate-entry",
        "talk24-store/buy-room",
        "talk24-store/buy-room-audit",
        "talk24-store/buy-room-tictactoe",
        "talk24-store/audit-rooms",
        "talk24-store/buy-room-ad",
        "talk24-store/buy-email",
        "talk24-store/mail-status",
    )
    // Checked before the prefix rule below; moved after it, these store commands would be hidden.
    if (this in onAllowList) return false

    // Cualquier otro comando talk24-store/* se considera comando de administración.
    if (this.startsWith("talk24-store/")) return true

    // Operadores comunes (mantener ocultos)
    if (this.startsWith("http://jabber.org/protocol/admin")) return true

    // Muc/admin comunes
    // (sólo patrones que representan administración de salas)
    if (this.contains("muc-entry-message")) return true
    // Substring match anywhere in the node; allowed store nodes containing it already returned
    // false above.
    if (this.contains("room-audit")) return true
    if (this.contains("talk24_device")) return true
    // Suffix match only, so these names must end the node.
    if (this.endsWith("#announce") || this.endsWith("#announce-all") || this.endsWith("#announce-allhosts")) return true

    // Anything not matched above stays visible.
    return false
}
