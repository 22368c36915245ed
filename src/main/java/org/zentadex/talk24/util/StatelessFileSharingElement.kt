/*
 * Serializes an outgoing file-sharing element that describes one file and points to the single URL
 * where it can be fetched. Only writing is here: with no provider, incoming elements of this name
 * do not parse into this class. The nested file, hash and url-data elements each declare their own
 * namespace, taken from the companion's constants.
 */
package org.zentadex.talk24.util

import javax.xml.namespace.QName
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * XEP-0447 stateless file sharing with XEP-0446 file metadata and one url-data source:
 * <file-sharing xmlns='urn:xmpp:sfs:0' disposition='inline'><file xmlns='urn:xmpp:file:metadata:0'>
 * media-type, name, size, sha-256 hash</file><sources><url-data target='…'/></sources></file-sharing>.
 * Null metadata values are left out.
 */
class StatelessFileSharingElement(
    val url: String,
    val name: String,
    val mimeType: String?,
    val size: Long?,
    val sha256: String?,
) : ExtensionElement {

    override fun getElementName(): String = ELEMENT

    override fun getNamespace(): String = NAMESPACE

    override fun toXML(xmlEnvironment: XmlEnvironment?): XmlStringBuilder {
        val xml = XmlStringBuilder(this, xmlEnvironment)
        // The attribute has to be added before rightAngleBracket closes the opening tag, because
        // after that point the builder writes child content.
        xml.attribute("disposition", "inline")
        xml.rightAngleBracket()

        xml.halfOpenElement("file").xmlnsAttribute(FILE_METADATA_NAMESPACE).rightAngleBracket()
        xml.optElement("media-type", mimeType)
        xml.element("name", name)
        xml.optElement("size", size?.toString())
        // With sha256 null the whole hash element is left out. Otherwise its value goes through
        // escape and is written as the element's text.
        if (sha256 != null) {
            xml.halfOpenElement("hash").xmlnsAttribute(HASHES_NAMESPACE).attribute("algo", "sha-256")
                .rightAngleBracket()
                .escape(sha256)
                .closeElement("hash")
        }
        xml.closeElement("file")

        xml.openElement("sources")
        // The download URL is written as the target attribute of an empty url-data element, not as
        // element text.
        xml.halfOpenElement("url-data").xmlnsAttribute(URL_DATA_NAMESPACE).attribute("target", url)
            .closeEmptyElement()
        xml.closeElement("sources")

        xml.closeElement(this)
        return xml
    }

    companion object {
        const val ELEMENT = "file-sharing"
        const val NAMESPACE = "urn:xmpp:sfs:0"
        const val FILE_METADATA_NAMESPACE = "urn:xmpp:file:metadata:0"
        const val HASHES_NAMESPACE = "urn:xmpp:hashes:2"
        const val URL_DATA_NAMESPACE = "http://jabber.org/protocol/url-data"

        @JvmField
        val QNAME = QName(NAMESPACE, ELEMENT)
    }
}
