/*
 * XEP-0231 Bits-of-binary data element in the urn:xmpp:bob namespace, holding the content id, MIME
 * type and text payload as parsed.
 */
package org.zentadex.talk24.data

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment

internal class BobDataElement(
        val cid: String,
        val type: String,
        val data: String
) : ExtensionElement {
    override fun getElementName() = "data"
    override fun getNamespace() = "urn:xmpp:bob"
    override fun toXML(env: XmlEnvironment?): CharSequence = ""
}
