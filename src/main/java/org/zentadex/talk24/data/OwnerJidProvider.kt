package org.zentadex.talk24.data

/** Supplies the manager's current owner JID to the MUC handler. */
internal class OwnerJidProvider(
    private val receiver: XmppManager,
) : () -> String? by { receiver.ownerJid }
