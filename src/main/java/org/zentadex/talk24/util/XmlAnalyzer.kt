package org.zentadex.talk24.util

import android.util.Log
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.receipts.DeliveryReceipt

/**
 * Diagnostic tool that logs details about incoming XMPP stanzas.
 */
object XmlAnalyzer {
    private const val TAG = "XmlAnalyzer"

    fun analyzeStanza(stanza: Stanza) {
        try {
            // The check skips serializing the stanza when debug logging is off.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                val xml = stanza.toXML().toString()
                // Limit log length to avoid overwhelming logcat
                if (xml.length < 1000) {
                    Log.d(TAG, "Incoming Stanza: $xml")
                } else {
                    Log.d(TAG, "Incoming Stanza: [Large Stanza, length=${xml.length}]")
                }
            }

            when (stanza) {
                is org.jivesoftware.smack.packet.Message -> analyzeMessage(stanza)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error in analyzer")
        }
    }

    private fun analyzeMessage(message: org.jivesoftware.smack.packet.Message) {
        // Check for OOB (Out of Band Data)
        val oob = message.getExtension(OOBData::class.java)
        if (oob != null) {
            Log.d(TAG, "OOB Data found: URL=${oob.url}, Label=${oob.label}")
        }

        // Check for Chat State Notifications (Typing, etc.)
        val chatState = message.getExtension("http://jabber.org/protocol/chatstates")
        if (chatState != null) {
            Log.d(TAG, "Chat state update: ${chatState.elementName}")
        }

        // Check for Delivery Receipts
        val receipt = DeliveryReceipt.from(message)
        if (receipt != null) {
            Log.d(TAG, "Delivery receipt for ID: ${receipt.id}")
        }
        
        // Check for MUC specific tags
        val mucUser = org.jivesoftware.smackx.muc.packet.MUCUser.from(message)
        if (mucUser != null) {
            Log.d(TAG, "MUC Status notification received")
        }
    }

    /**
     * Guesses the media type of a URL from its file extension.
     */
    fun getMediaType(url: String): MediaType {
        // Lowercasing lets ".JPG" match. The whole URL is tested, so "a.png?x=1" gives NONE.
        val lower = url.lowercase()
        return when {
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".webp") -> MediaType.IMAGE
            lower.endsWith(".mp3") || lower.endsWith(".wav") || lower.endsWith(".ogg") || lower.endsWith(".m4a") -> MediaType.AUDIO
            lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mkv") -> MediaType.VIDEO
            else -> MediaType.NONE
        }
    }

    enum class MediaType {
        IMAGE, AUDIO, VIDEO, NONE
    }
}
