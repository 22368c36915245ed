/*
 * Wraps a CAPTCHA DataForm in a captcha element of the urn:xmpp:captcha namespace, so Smack
 * serializes the form as this element's only child whenever a stanza carrying the extension is
 * sent.
 */
package org.zentadex.talk24.data

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smackx.xdata.packet.DataForm

/** Контейнер для DataForm CAPTCHA; при отправке форма сериализуется внутрь элемента. */
class CaptchaExtensionElement(val form: DataForm) : ExtensionElement {
    override fun getElementName() = "captcha"

    override fun getNamespace() = "urn:xmpp:captcha"

    override fun toXML(env: XmlEnvironment?): XmlStringBuilder {
        val xml = XmlStringBuilder(this, env)
        // The start tag is closed before the form is appended and closed after it, so the form
        // ends up nested inside the element and not as an attribute or sibling.
        xml.rightAngleBracket()
        xml.append(form.toXML(xml.xmlEnvironment))
        xml.closeElement(this)
        return xml
    }
}
