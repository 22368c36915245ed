/*
 * Turns voice call signals into message bodies and back: a marker prefix followed by URL-encoded
 * key=value pairs joined by '&'. decode returns null unless the body has the marker and event,
 * call id and sender are non-blank; the other fields fall back to empty or zero.
 */
package org.zentadex.talk24.domain.call

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

// Marks a message body that carries a voice call signal.
private const val PREFIX = "[[TALK24_VOICE_CALL_EVENT:v=1]]"

data class VoiceCallSignal(
    val event: String,
    val callId: String,
    val from: String,
    val to: String,
    val status: String = "",
    val createdAt: Long = 0L
) {
    /**
     * Either condition makes a signal terminal, so a non-terminal event with status "missed" still
     * counts as terminal.
     */
    val isTerminal: Boolean get() = event == "decline" || event == "end" || status in setOf("declined", "ended", "missed")
}

object VoiceCallSignalCodec {
    fun encode(signal: VoiceCallSignal): String {
        val params = linkedMapOf(
            "event" to signal.event,
            "call_id" to signal.callId,
            "from" to signal.from,
            "to" to signal.to,
            "status" to signal.status,
            "created_at" to signal.createdAt.toString()
        )
        return PREFIX + params.entries.joinToString("&") { (key, value) ->
            enc(key) + "=" + enc(value)
        }
    }

    fun decode(body: String): VoiceCallSignal? {
        if (!body.startsWith(PREFIX)) return null
        val raw = body.removePrefix(PREFIX)
        // Each part splits at its first '='; when a key repeats, toMap keeps the later value.
        val values = raw.split("&").mapNotNull { part ->
            val index = part.indexOf('=')
            // A part with no '=' (index -1) or an empty key (index 0) is skipped instead of
            // failing the whole parse.
            if (index <= 0) return@mapNotNull null
            dec(part.substring(0, index)) to dec(part.substring(index + 1))
        }.toMap()
        val event = values["event"].orEmpty()
        val callId = values["call_id"].orEmpty()
        val from = values["from"].orEmpty()
        val to = values["to"].orEmpty()
        if (event.isBlank() || callId.isBlank() || from.isBlank()) return null
        // A missing or non-numeric created_at becomes 0.
        return VoiceCallSignal(
            event = event,
            callId = callId,
            from = from,
            to = to,
            status = values["status"].orEmpty(),
            createdAt = values["created_at"]?.toLongOrNull() ?: 0L
        )
    }

    fun isSignal(body: String): Boolean = body.startsWith(PREFIX)

    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    private fun dec(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())
}
