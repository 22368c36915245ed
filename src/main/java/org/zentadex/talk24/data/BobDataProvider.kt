/*
 * Turns an incoming urn:xmpp:bob data element into a BobDataElement by reading its attributes and
 * text body.
 */
package org.zentadex.talk24.data

import java.io.IOException
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.xml.XmlPullParser
import org.jivesoftware.smack.xml.XmlPullParserException

/**
 * Provider for XEP-0231 Bits-of-binary data elements.
 */
internal class BobDataProvider : ExtensionElementProvider<ExtensionElement>() {
    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(parser: XmlPullParser, initialDepth: Int, env: XmlEnvironment?): ExtensionElement {
        // A missing cid or type attribute becomes an empty string, so parsing never fails on
        // absent attributes.
        val cid = parser.getAttributeValue("", "cid") ?: ""
        val type = parser.getAttributeValue("", "type") ?: ""
        // nextText reads the element's text content and leaves the parser on its end tag.
        val data = parser.nextText()
        return BobDataElement(cid, type, data)
    }
}
