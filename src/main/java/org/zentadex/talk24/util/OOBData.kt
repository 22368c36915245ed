/*
 * Writes and reads the out-of-band element that attaches a URL, with an optional description, to a
 * Smack stanza. toXML serializes it for outgoing stanzas, and Provider turns an incoming element
 * back into an OOBData. The companion's init registers that provider with ProviderManager when the
 * class is first used. Incoming elements only parse into OOBData after that first use.
 */
package org.zentadex.talk24.util

import javax.xml.namespace.QName
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smack.xml.XmlPullParser

/**
 * XEP-0066 out-of-band data: <x xmlns='jabber:x:oob'><url>…</url><desc>…</desc></x>.
 * A blank label leaves out the desc element.
 */
class OOBData(
    val url: String,
    val label: String?,
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(xmlEnvironment: XmlEnvironment?): XmlStringBuilder {
        val xml = XmlStringBuilder(this, xmlEnvironment)
        // rightAngleBracket ends the opening tag that the builder started from this element's name
        // and namespace, so url and desc are written as its children.
        xml.rightAngleBracket()
        xml.element("url", url)
        xml.optElement("desc", label?.takeIf { it.isNotBlank() })
        xml.closeElement(this)
        return xml
    }

    /** Parses an incoming <x xmlns='jabber:x:oob'/> into [OOBData]; a missing url gives "". */
    class Provider : ExtensionElementProvider<OOBData>() {
        /**
         * Reads every start tag until the end tag at initialDepth, which is this element's own
         * end. Tags with other names are passed over, and a repeated url or desc keeps the last
         * value. The url is trimmed, but desc is kept exactly as sent, so a blank desc gives a
         * blank label rather than null.
         */
        override fun parse(parser: XmlPullParser, initialDepth: Int, xmlEnvironment: XmlEnvironment?): OOBData {
            var url = ""
            var label: String? = null
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.Event.START_ELEMENT) {
                    when (parser.name) {
                        "url" -> url = parser.nextText().trim()
                        "desc" -> label = parser.nextText()
                    }
                } else if (event == XmlPullParser.Event.END_ELEMENT && parser.depth == initialDepth) {
                    break
                }
            }
            return OOBData(url, label)
        }
    }

    companion object {
        const val ELEMENT = "x"
        const val NAMESPACE = "jabber:x:oob"

        @JvmField
        val QNAME = QName(NAMESPACE, ELEMENT)

        // Registered once the class is first used, so later incoming stanzas parse into OOBData
        // and message.getExtension(OOBData::class.java) finds them.
        init {
            // Registration replaces any provider already added for this element name and
            // namespace.
            ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, Provider())
        }
    }
}
