package org.zentadex.talk24.ui.chat.mappers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.util.MessageMediaExtractor

/**
 * Maps chat messages to UI models.
 * It extracts media, cleans message bodies and calculates date headers.
 */
class ChatMessageUiMapper {

    // Cache of extracted media, keyed by message id, stanza id and media list hash
    private val mediaCache = ConcurrentHashMap<String, List<MessageMediaExtractor.MediaItem>>()

    // Day formatter used to compare message dates
    private val dateSdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

    fun map(
        messages: List<ChatMessage>,
        settings: AppSettings
    ): List<MessageUiModel> {
        // Image URLs already shown during this mapping pass, used for deduplication
        val seenImageUrls = mutableSetOf<String>()

        // Messages that produced a row so far, used for date headers
        val shownMessages = mutableListOf<ChatMessage>()

        // Index of the first message that is neither sent by me nor received; that row gets the isFirstUnread flag
        val lastSentMessageIndex = messages.indexOfFirst { !it.isSentByMe && it.status != MessageStatus.RECEIVED }

        // Lookup table by id for resolving replied-to messages
        val messageMap = messages.associateBy { it.id }

        // Find the index of the last ENTRY_MESSAGE so that only the most recent one is shown
        val lastEntryIndex = messages.indexOfLast { it.type == MessageType.ENTRY_MESSAGE }

        return messages.mapIndexedNotNull { index, message ->
            // Excluded/filtered types
            if (message.type == MessageType.SUBJECT_CHANGE) return@mapIndexedNotNull null
            if (message.type == MessageType.ENTRY_MESSAGE && index != lastEntryIndex) return@mapIndexedNotNull null

            // Capped at 15 items for the message's own media. Quoted previews use a tighter cap of
            // 3.
            val readyMedia = extractMessageMedia(message, 15)
            // Cleaning uses every extracted item, so a URL is stripped from the text even when its
            // image is later hidden by the settings.
            val readyBody = cleanMessageBody(message.body, readyMedia)

            // Runs in list order, so with deduplication on, the earliest message claims an image
            // URL and later repeats lose it.
            val displayMedia = filterDisplayMedia(readyMedia, settings, seenImageUrls)

            val quotedMessage = message.replyToId?.let { messageMap[it] }
            val quotedMedia = quotedMessage?.let { extractReplyMedia(it) } ?: emptyList()

            // If there's no content to render after cleaning the link and it isn't a system message, exclude the bubble completely
            if (readyBody.isBlank() && displayMedia.isEmpty() && !isSystemMessage(message.type)) {
                // For example, a body holding only an image URL already shown earlier cleans to
                // blank and has no media left, so the row disappears.
                return@mapIndexedNotNull null
            }

            // Update message with the cleaned body
            val cleanedMessage = if (message.type == MessageType.CHAT || message.type == MessageType.ENTRY_MESSAGE) {
                // Only chat and entry bodies are replaced. Other types keep their raw text.
                message.copy(body = readyBody)
            } else {
                message
            }

            shownMessages.add(message)

            MessageUiModel(
                message = cleanedMessage,
                mediaItems = displayMedia,
                replyTarget = quotedMessage,
                replyMediaItems = quotedMedia,
                isSubjectChange = message.type == MessageType.SUBJECT_CHANGE,
                showDateHeader = shouldShowDateHeader(shownMessages.lastIndex, shownMessages),
                isFirstUnread = index == lastSentMessageIndex
            )
        }
    }

    // --- Business Logic Helpers ---

    private fun extractMessageMedia(message: ChatMessage, maxUrls: Int): List<MessageMediaExtractor.MediaItem> {
        if (message.type == MessageType.NOTIFICATION) return emptyList()

        // The cache key includes the hash of the serialized media list
        val cacheKey = "${message.id}-${message.stanzaId}-${message.mediaUrlsSerialized.hashCode()}"
        // The key leaves out the body, so a changed body with the same ids and media list reuses
        // the earlier extraction.
        return mediaCache.getOrPut(cacheKey) {
            MessageMediaExtractor.extractMedia(
                body = message.body,
                rawXml = message.rawXml,
                persistedSerialized = message.mediaUrlsSerialized,
                maxUrls = maxUrls
            )
        }
    }

    private fun extractReplyMedia(message: ChatMessage): List<MessageMediaExtractor.MediaItem> {
        // Include mediaUrlsSerialized.hashCode() in the cache key
        val cacheKey = "reply-${message.id}-${message.stanzaId}-${message.mediaUrlsSerialized.hashCode()}"
        return mediaCache.getOrPut(cacheKey) {
            MessageMediaExtractor.extractMedia(
                body = message.body,
                rawXml = message.rawXml,
                persistedSerialized = message.mediaUrlsSerialized,
                maxUrls = 3 // Keep preview link restricted
            )
        }
    }

    private fun cleanMessageBody(
        body: String,
        mediaItems: List<MessageMediaExtractor.MediaItem>
    ): String {
        // Markers like [[TALK24_ENTRY:vip]] match in any case. The tag needs at least one letter
        // or underscore.
        val entryMarkerRegex = Regex("\\[\\[TALK24_ENTRY:[a-z_]+]]", RegexOption.IGNORE_CASE)
        var cleanBody = body.replace(entryMarkerRegex, "").trim()

        // Remove media URLs from the text body
        for (media in mediaItems) {
            // Each removal trims again, so "hello " followed by a media URL ends as "hello".
            cleanBody = cleanBody.replace(media.url, "").trim()
        }
        return cleanBody
    }

    private fun filterDisplayMedia(
        mediaItems: List<MessageMediaExtractor.MediaItem>,
        settings: AppSettings,
        seenImageUrls: MutableSet<String>
    ): List<MessageMediaExtractor.MediaItem> {
        val imageItems = mediaItems.filter { it.type == MessageMediaExtractor.MediaType.IMAGE }
        // Web links are never displayed. Other non-image items must start with "http", and a
        // repeated URL keeps only its first item.
        val otherItems = mediaItems
            .filter { it.type != MessageMediaExtractor.MediaType.IMAGE && it.type != MessageMediaExtractor.MediaType.WEB_LINK && it.url.startsWith("http", ignoreCase = true) }
            .distinctBy { it.url }

        // With both settings on, at most one image is kept, the first not yet seen. With only
        // deduplication, every unseen image is kept.
        val filteredImages = when {
            settings.limitOneImagePerMessage -> {
                val img = if (settings.deduplicateImagesInChat) {
                    // First image whose URL has not been seen yet
                    imageItems.firstOrNull { img -> seenImageUrls.add(img.url) }
                } else {
                    imageItems.firstOrNull()
                }
                if (img != null) listOf(img) else emptyList()
            }
            settings.deduplicateImagesInChat -> {
                imageItems.filter { seenImageUrls.add(it.url) }
            }
            else -> imageItems
        }

        // Images always come before other media in the result.
        return filteredImages + otherItems
    }

    private fun shouldShowDateHeader(index: Int, messages: List<ChatMessage>): Boolean {
        if (index == 0) return true
        val currentMessage = messages[index]
        val previousMessage = messages[index - 1]
        // Compares with the message just before it in the given list.
        return !isSameDay(currentMessage.timestamp, previousMessage.timestamp)
    }

    private fun isSameDay(first: Long, second: Long): Boolean {
        // Uses the device's default time zone, so 23:59 and 00:01 on the next local day format
        // differently and produce a header.
        return dateSdf.format(Date(first)) == dateSdf.format(Date(second))
    }

    private fun isSystemMessage(messageType: MessageType): Boolean {
        return messageType == MessageType.JOIN ||
                messageType == MessageType.LEAVE ||
                messageType == MessageType.SUBJECT_CHANGE ||
                messageType == MessageType.ENTRY_MESSAGE ||
                messageType == MessageType.NOTIFICATION
    }
}
