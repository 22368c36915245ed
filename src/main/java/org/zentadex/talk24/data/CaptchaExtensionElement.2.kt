package org.zentadex.talk24.data

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.util.XmlStringBuilder
import org.jivesoftware.smackx.xdata.packet.DataForm

internal class CaptchaExtensionElement(
    private val submitForm: DataForm,
) : ExtensionElement {
    override fun getElementName() = "captcha"

    override fun getNamespace() = "urn:xmpp:captcha"

    override fun toXML(env: XmlEnvironment?): XmlStringBuilder {
        val xml = XmlStringBuilder(this, env)
        xml.rightAngleBracket()
        xml.append(submitForm.toXML(xml.xmlEnvironment))
        xml.closeElement(this)
        return xml
    }
}
