package org.zentadex.talk24.data

import org.zentadex.talk24.data.xmpp.XmppRosterHandler
import org.zentadex.talk24.model.Contact

/** Looks up a contact by JID through the roster handler. */
internal class ContactLookup(
    private val receiver: XmppRosterHandler,
) : (String) -> Contact? by receiver::getContact
