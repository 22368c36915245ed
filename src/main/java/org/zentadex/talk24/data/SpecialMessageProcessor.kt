/*
 * Hands Smack messages to the announcement handler's processSpecialMessage through a one-argument
 * function object, so code that expects a Message-consuming function can route messages there
 * without knowing the handler type.
 */
package org.zentadex.talk24.data

import org.jivesoftware.smack.packet.Message
import org.zentadex.talk24.data.xmpp.XmppAnnouncementHandler

internal class SpecialMessageProcessor(
    receiver: XmppAnnouncementHandler
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    XmppAnnouncementHandler::class.java,
    "processSpecialMessage",
    "processSpecialMessage(Lorg/jivesoftware/smack/packet/Message;)V",
    0
), kotlin.jvm.functions.Function1<Message, Unit> {
    override fun invoke(p1: Message) {
        (receiver as XmppAnnouncementHandler).processSpecialMessage(p1)
    }
}
