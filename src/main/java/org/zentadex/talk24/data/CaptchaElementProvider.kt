/*
 * Parses a captcha element by walking its events until its closing tag. Any jabber:x:data child is
 * handed to DataFormProvider. The result always carries a DataForm, so callers never deal with
 * null.
 */
package org.zentadex.talk24.data

import java.io.IOException
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.parsing.SmackParsingException
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.xml.XmlPullParser
import org.jivesoftware.smack.xml.XmlPullParserException
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.jivesoftware.smackx.xdata.provider.DataFormProvider

/** Parses a captcha element, keeping its data form or an empty one if none is present. */
internal class CaptchaElementProvider : ExtensionElementProvider<ExtensionElement>() {

    @Throws(IOException::class, SmackParsingException::class, XmlPullParserException::class)
    override fun parse(parser: XmlPullParser, initialDepth: Int, env: XmlEnvironment?): ExtensionElement {
        var dataForm: DataForm? = null
        // The loop ends only by returning at the captcha end tag.
        while (true) {
            when (parser.next()) {
                XmlPullParser.Event.START_ELEMENT -> {
                    if (parser.name == "x" && parser.namespace == "jabber:x:data") {
                        // The nested parser consumes the whole x element, and if several forms
                        // appear, the last one parsed wins.
                        dataForm = DataFormProvider.INSTANCE.parse(parser, env)
                    }
                }
                XmlPullParser.Event.END_ELEMENT -> {
                    // Other end tags, such as those of form fields, are ignored.
                    if (parser.name == "captcha") {
                        // With no data form found, an empty form of type form is substituted.
                        val form = dataForm ?: DataForm.builder(DataForm.Type.form).build()
                        return CaptchaExtensionElement(form)
                    }
                }
                else -> {}
            }
        }
    }
}
