/*
 * Parses an XEP-0115 caps element without requiring its attributes, then skips all of its content.
 */
package org.zentadex.talk24.data

import java.io.IOException
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.xml.XmlPullParser
import org.jivesoftware.smack.xml.XmlPullParserException
import org.jivesoftware.smackx.caps.packet.CapsExtension

/**
 * Provider for XEP-0115 Entity Capabilities that tolerates missing attributes.
 */
internal class LenientCapsProvider : ExtensionElementProvider<CapsExtension>() {
    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(parser: XmlPullParser, initialDepth: Int, env: XmlEnvironment?): CapsExtension {
        // Absent hash, ver or node attributes default to empty strings instead of failing the
        // parse.
        val hash = parser.getAttributeValue("", "hash") ?: ""
        val ver = parser.getAttributeValue("", "ver") ?: ""
        val node = parser.getAttributeValue("", "node") ?: ""
        
        // Consume till end of 'c'
        while (true) {
            val event = parser.next()
            // The end tag at initialDepth closes the c element itself, so nested children are
            // skipped. END_DOCUMENT stops the loop on truncated input.
            if ((event == XmlPullParser.Event.END_ELEMENT && parser.depth == initialDepth) ||
                event == XmlPullParser.Event.END_DOCUMENT) {
                break
            }
        }
        // The CapsExtension constructor takes node, ver, hash in that order, which differs from
        // the read order above.
        return CapsExtension(node, ver, hash)
    }
}
