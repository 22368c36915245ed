package org.zentadex.talk24.data

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smackx.xdata.packet.DataForm

/** Контейнер для DataForm CAPTCHA; в XML не сериализуется. */
class CaptchaExtensionElement(val form: DataForm) : ExtensionElement {
    override fun getElementName() = "captcha"
    override fun getNamespace() = "urn:xmpp:captcha"
    /**
     * An empty string means a stanza carrying this extension gains no markup when sent.
     */
    override fun toXML(env: XmlEnvironment?) = ""
}
