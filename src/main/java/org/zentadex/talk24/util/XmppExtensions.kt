/*
 * Builds and reads Talk24 stanza extensions and picks a display color for hat titles. A reply
 * reference is one element with optional id and nick attributes and optional text. Parsing a reply
 * returns null unless at least one of its three parts is non-blank. Prestige hats are a hats
 * container holding a level hat and a tier hat, and parseHats reads them back as title strings.
 * Hat colors come from English or Arabic substrings, and the first match wins.
 */
package org.zentadex.talk24.util

import androidx.compose.ui.graphics.Color
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.packet.Stanza

/**
 * Talk24 XMPP custom extensions
 *
 * Namespace families used by Talk24.
 */
object XmppExtensions {
    // Optional threaded reply: <reply xmlns='urn:talk24:reply:1' id='stanza-id' nick='nickname'>quoted body</reply>
    private const val TALK24_REPLY_NAMESPACE = "urn:talk24:reply:1"
    private const val TALK24_REPLY_ELEMENT = "reply"

    /**
     * A field is null when its attribute or text was absent or blank in the parsed element.
     */
    data class ReplyReference(
        val stanzaId: String?,
        val nickname: String?,
        val body: String?
    )

    /**
     * Builds a Talk24 reply reference extension.
     * Blank values are left out; id, nick and body are truncated.
     */
    fun buildReplyReference(
        stanzaId: String?,
        nickname: String?,
        body: String?
    ): StandardExtensionElement {
        val builder = StandardExtensionElement.builder(TALK24_REPLY_ELEMENT, TALK24_REPLY_NAMESPACE)
        /**
         * take counts UTF-16 chars, so a 200-char id is sent as its first 160; null or blank
         * values add nothing.
         */
        stanzaId?.takeIf { it.isNotBlank() }?.let { builder.addAttribute("id", it.take(160)) }
        nickname?.takeIf { it.isNotBlank() }?.let { builder.addAttribute("nick", it.take(80)) }
        body?.takeIf { it.isNotBlank() }?.let { builder.setText(it.take(220)) }
        return builder.build()
    }

    fun parseReplyReference(stanza: Stanza?): ReplyReference? {
        val extension = stanza?.getExtension(TALK24_REPLY_ELEMENT, TALK24_REPLY_NAMESPACE) as StandardExtensionElement?
            ?: return null
        val id = extension.getAttributeValue("id")?.takeIf { it.isNotBlank() }
        val nick = extension.getAttributeValue("nick")?.takeIf { it.isNotBlank() }
        val body = extension.text?.takeIf { it.isNotBlank() }
        // An element whose id, nick and text are all blank is treated as having no reply.
        if (id == null && nick == null && body == null) return null
        return ReplyReference(id, nick, body)
    }

    fun parseHats(stanza: Stanza?): List<String> {
        val extension = stanza?.getExtension("hats", "urn:xmpp:hats:0") as StandardExtensionElement?
            ?: return emptyList()

        // Hats without a title attribute are dropped; for the output of buildPrestigeHats(5, "
        // Gold ") this yields ["level:5", "gold"].
        return extension.getElements("hat")
            .mapNotNull { hatElement ->
                hatElement.getAttributeValue("title")
            }
    }

    fun buildPrestigeHats(level: Int, tier: String): StandardExtensionElement {
        // A level of zero or below becomes 1, and a blank tier falls back to bronze.
        val safeLevel = level.coerceAtLeast(1)
        val safeTier = tier.trim().lowercase().ifBlank { "bronze" }
        val levelHat = StandardExtensionElement.builder("hat", "urn:xmpp:hats:0")
            .addAttribute("uri", "urn:talk24:prestige:level:$safeLevel")
            .addAttribute("title", "level:$safeLevel")
            .build()
        val tierHat = StandardExtensionElement.builder("hat", "urn:xmpp:hats:0")
            .addAttribute("uri", "urn:talk24:prestige:tier:$safeTier")
            .addAttribute("title", safeTier)
            .build()
        return StandardExtensionElement.builder("hats", "urn:xmpp:hats:0")
            .addElement(levelHat)
            .addElement(tierHat)
            .build()
    }

    fun getHatColor(hatName: String): Color {
        val n = hatName.lowercase()
        // Checks run in order, so "Bot Moderator" gets the mod color because "mod" is tested
        // before "bot".
        return when {
            n.contains("owner") || n.contains("مالك") -> Color(0xFFB3261E)
            n.contains("admin") || n.contains("مدير") || n.contains("إدارة") -> Color(0xFF1A237E)
            n.contains("mod") || n.contains("مشرف") || n.contains("مراقب") -> Color(0xFF006064)
            n.contains("vip") || n.contains("مميز") -> Color(0xFF4A148C)
            n.contains("expert") || n.contains("خبير") -> Color(0xFFE65100)
            n.contains("bot") || n.contains("روبوت") || n.contains("آلي") -> Color(0xFF455A64)
            n.contains("staff") || n.contains("فريق") -> Color(0xFF1B5E20)
            else -> Color(0xFF6750A4)
        }
    }
}
