/*
 * Extracts displayable http(s) links from a chat message and classifies them as media.
 * extractMedia merges three sources into one insertion-ordered set, in this priority:
 * newline-separated persisted URLs, links found in the body and in its HTML-decoded text, and URLs
 * from file-sharing and jabber:x:oob blocks of the raw XML. Metadata from those XML blocks is kept
 * in a map keyed by normalized URL. Every candidate then passes normalizeUrl and isDisplayableUrl,
 * is deduplicated and capped at maxUrls, and gets its type from the YouTube host check or from
 * determineType. serialize writes the newline format that extractMedia reads back as persisted
 * input.
 */
package org.zentadex.talk24.util

import android.net.Uri
import android.text.Html
import java.net.URI
import java.util.regex.Pattern

object MessageMediaExtractor {

    /**
     * One extracted link. fileName, mediaType and sizeBytes are filled only when the raw XML
     * carried metadata for exactly this normalized URL; otherwise they stay null.
     */
    data class MediaItem(
        val url: String,
        val type: MediaType,
        val fileName: String? = null,
        val mediaType: String? = null,
        val sizeBytes: Long? = null
    )

    /**
     * YOUTUBE is assigned by host before any other check, so a YouTube link never becomes
     * WEB_LINK. WEB_LINK is what determineType returns when neither a media type nor a known
     * extension decides.
     */
    enum class MediaType {
        IMAGE, AUDIO, VIDEO, FILE, WEB_LINK, YOUTUBE
    }

    /**
     * Per-URL values read from XML blocks. OOB blocks supply only fileName, taken from their desc
     * element.
     */
    private data class MediaMetadata(
        val fileName: String? = null,
        val mediaType: String? = null,
        val sizeBytes: Long? = null
    )

    private val genericUrlPattern = Pattern.compile(
        "(https?://[^\\s<>\")\\]]+)",
        Pattern.CASE_INSENSITIVE
    )

    // URLs inside HTML/XML attributes like src="...", href="...", url="..."
    private val attributeUrlPattern = Pattern.compile(
        "(?:src|href|url|target)\\s*=\\s*[\"']([^\"']+)[\"']",
        Pattern.CASE_INSENSITIVE
    )

    // Broad scheme-less support for pasted links such as "example.com/image.png".
    private val inclusiveUrlPattern = Pattern.compile(
        "((?:https?://|www\\.|[a-z0-9.-]+\\.[a-z]{2,}/)[^\\s<>\")\\]]+)",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * The match is lazy, so each block ends at the first closing tag and consecutive blocks are
     * found separately.
     */
    private val fileSharingPattern = Pattern.compile(
        "<file-sharing\\b[\\s\\S]*?</file-sharing>",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Only x elements that declare the jabber:x:oob namespace count, and each block likewise ends
     * at the first closing x tag.
     */
    private val oobPattern = Pattern.compile(
        "<x\\b[^>]*xmlns\\s*=\\s*[\"']jabber:x:oob[\"'][\\s\\S]*?</x>",
        Pattern.CASE_INSENSITIVE
    )

    private val urlTargetPattern = Pattern.compile(
        "target\\s*=\\s*[\"']([^\"']+)[\"']",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * These element patterns capture raw inner text that may still contain entities and
     * whitespace, so callers pass the captured group through xmlText.
     */
    private val urlElementPattern = Pattern.compile(
        "<url\\b[^>]*>([\\s\\S]*?)</url>",
        Pattern.CASE_INSENSITIVE
    )

    private val nameElementPattern = Pattern.compile(
        "<name\\b[^>]*>([\\s\\S]*?)</name>",
        Pattern.CASE_INSENSITIVE
    )

    private val descElementPattern = Pattern.compile(
        "<desc\\b[^>]*>([\\s\\S]*?)</desc>",
        Pattern.CASE_INSENSITIVE
    )

    private val mediaTypeElementPattern = Pattern.compile(
        "<media-type\\b[^>]*>([\\s\\S]*?)</media-type>",
        Pattern.CASE_INSENSITIVE
    )

    private val sizeElementPattern = Pattern.compile(
        "<size\\b[^>]*>([\\s\\S]*?)</size>",
        Pattern.CASE_INSENSITIVE
    )

    /** Medien-URLs: zuerst persistierte, dann aus dem Body, zuletzt aus XML-Metadaten ergänzt. */
    fun extractMedia(
        body: String,
        rawXml: String?,
        persistedSerialized: String = "",
        maxUrls: Int = 10
    ): List<MediaItem> {
        // Insertion order gives persisted links precedence over body and XML links when the final
        // list is cut to maxUrls. The set also drops exact duplicates before normalization.
        val urls = linkedSetOf<String>()
        val metadataByUrl = linkedMapOf<String, MediaMetadata>()

        if (persistedSerialized.isNotBlank()) {
            // Persisted lines are added unnormalized and are normalized with everything else at
            // the end. Lines not starting with http, such as blank lines, are skipped.
            persistedSerialized
                .split("\n")
                .map { it.trim() }
                .filter { it.startsWith("http", ignoreCase = true) }
                .take(maxUrls)
                .forEach { urls.add(it) }
        }

        if (urls.size < maxUrls) {
            collectUrls(body, urls, maxUrls)
        }

        if (rawXml != null) {
            // The file-sharing pass runs first so its richer metadata wins, because
            // collectOobMetadata only adds URLs that are not already present.
            collectFileSharingMetadata(rawXml, metadataByUrl, maxUrls)
            collectOobMetadata(rawXml, metadataByUrl, maxUrls)
            // This fills only the remaining slots: with maxUrls 10 and 7 URLs already collected,
            // at most 3 XML URLs are taken. A key that duplicates an existing URL still uses up
            // one of those slots.
            metadataByUrl.keys
                .take(maxUrls - urls.size)
                .forEach { urls.add(it) }
        }

        return urls.mapNotNull(::normalizeUrl)
            .filter(::isDisplayableUrl)
            .distinct()
            .take(maxUrls)
            .map { url ->
                val metadata = metadataByUrl[url]
                val type = when {
                    isYouTubeUrl(url) -> MediaType.YOUTUBE
                    else -> determineType(url, metadata?.mediaType)
                }
                MediaItem(
                    url = url,
                    type = type,
                    fileName = metadata?.fileName,
                    mediaType = metadata?.mediaType,
                    sizeBytes = metadata?.sizeBytes
                )
            }
    }

    private fun isYouTubeUrl(url: String): Boolean {
        val host = runCatching {
            Uri.parse(normalizeUrl(url) ?: "").host.orEmpty().lowercase()
        }.getOrDefault("")
        return host == "youtu.be" ||
            host.endsWith(".youtube.com") || host == "youtube.com" ||
            host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com")
    }

    fun getYouTubeVideoId(url: String): String? {
        val normalized = normalizeUrl(url) ?: return null
        val uri = runCatching { Uri.parse(normalized) }.getOrNull()
        val host = uri?.host.orEmpty().lowercase()
        val segments = uri?.pathSegments ?: emptyList()

        // For youtu.be the ID is only the first path segment. For any other host, the v query
        // parameter is tried first, then an embed-style path prefix, and finally a regex over the
        // whole URL string.
        val id = when {
            host == "youtu.be" -> segments.firstOrNull()
            else -> uri?.getQueryParameter("v")?.takeIf { it.isNotBlank() }
                ?: segments
                    .takeIf { it.size >= 2 && it[0] in setOf("embed", "shorts", "live", "v", "e") }
                    ?.get(1)
                ?: Pattern.compile(
                    "(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:embed|shorts|live|v|e)/)([A-Za-z0-9_-]{6,})",
                    Pattern.CASE_INSENSITIVE
                ).matcher(normalized).takeIf { it.find() }?.group(1)
        }

        // Rejects IDs shorter than six characters and IDs containing anything other than letters,
        // digits, underscore and hyphen.
        return id?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{6,}")) }
    }

    private fun collectFileSharingMetadata(
        input: String,
        out: MutableMap<String, MediaMetadata>,
        max: Int
    ) {
        val matcher = fileSharingPattern.matcher(input)
        // The limit counts entries in the shared map, so the loop stops once max distinct URLs are
        // stored. A later block with the same URL replaces the earlier metadata.
        while (matcher.find() && out.size < max) {
            val block = matcher.group() ?: continue
            // The URL comes from the target attribute. normalizeUrl already decodes entities in
            // it, so xmlText is not applied here.
            val rawUrl = findFirst(urlTargetPattern, block) ?: continue
            val url = normalizeUrl(rawUrl) ?: continue
            if (!isDisplayableUrl(url)) continue

            // A size that is not a plain integer becomes null instead of discarding the block, and
            // missing elements likewise give null fields.
            out[url] = MediaMetadata(
                fileName = findFirst(nameElementPattern, block)?.let(::xmlText),
                mediaType = findFirst(mediaTypeElementPattern, block)?.let(::xmlText),
                sizeBytes = findFirst(sizeElementPattern, block)?.let(::xmlText)?.toLongOrNull()
            )
        }
    }

    private fun collectOobMetadata(
        input: String,
        out: MutableMap<String, MediaMetadata>,
        max: Int
    ) {
        val matcher = oobPattern.matcher(input)
        // The map is shared with the file-sharing pass, so max covers both sources together.
        while (matcher.find() && out.size < max) {
            val block = matcher.group() ?: continue
            val rawUrl = findFirst(urlElementPattern, block) ?: continue
            // Unlike the target attribute, the url element text is decoded and trimmed with
            // xmlText before normalization.
            val url = normalizeUrl(xmlText(rawUrl)) ?: continue
            if (!isDisplayableUrl(url)) continue

            val desc = findFirst(descElementPattern, block)?.let(::xmlText)
            // putIfAbsent keeps metadata already stored for this URL, including a media type and
            // size from a file-sharing block.
            out.putIfAbsent(url, MediaMetadata(fileName = desc))
        }
    }

    /**
     * Returns capture group 1 of the first match, so every pattern passed here must define that
     * group.
     */
    private fun findFirst(pattern: Pattern, input: String): String? {
        val matcher = pattern.matcher(input)
        return if (matcher.find()) matcher.group(1) else null
    }

    /**
     * Decodes entities such as &amp; inside element text. If decoding fails, the text is only
     * trimmed.
     */
    private fun xmlText(value: String): String = try {
        Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    } catch (_: Exception) {
        value.trim()
    }

    /** Bild-URLs zuerst persistiert, XML nur ergänzen. */
    fun extractImageUrls(body: String, rawXml: String?, persistedUrls: String = ""): List<String> =
        extractMedia(body, rawXml, persistedUrls, maxUrls = 5)
            .filter { it.type == MediaType.IMAGE }
            .map { it.url }

    /** Alle Medien-URLs unabhängig vom Typ. */
    fun extractMediaUrls(body: String, rawXml: String?, persistedUrls: String = ""): List<String> =
        extractMedia(body, rawXml, persistedUrls).map { it.url }

    /**
     * Joins with newlines, which is the format extractMedia splits when it is given persisted
     * input.
     */
    fun serialize(items: List<String>): String = items.joinToString("\n")

    private fun collectUrls(input: String, out: MutableSet<String>, max: Int) {
        if (input.isBlank()) return

        // 1. Links im Rohtext, danach im aus HTML gewonnenen Text
        extractByPattern(input, inclusiveUrlPattern, out, max)

        // Converting HTML to text removes tags and decodes entities, so links written inside
        // markup or escaped with &amp; become matchable. If the conversion throws, the raw input
        // is scanned again instead.
        val textFromHtml = try {
            Html.fromHtml(input, Html.FROM_HTML_MODE_LEGACY).toString()
        } catch (_: Exception) {
            input
        }

        // Each later pass runs only while slots remain, and the set ignores URLs that an earlier
        // pass already found.
        if (out.size < max) {
            extractByPattern(textFromHtml, inclusiveUrlPattern, out, max)
        }

        // 2. Attribute in src/href/url/target
        if (out.size < max) extractByPattern(input, attributeUrlPattern, out, max)
        // The attribute pass on decoded text catches markup that was escaped in the input and only
        // becomes literal text after decoding.
        if (out.size < max) extractByPattern(textFromHtml, attributeUrlPattern, out, max)
    }

    private fun extractByPattern(
        text: String,
        pattern: Pattern,
        out: MutableSet<String>,
        max: Int
    ) {
        val matcher = pattern.matcher(text)
        // The limit is checked before each match. A duplicate URL leaves the set size unchanged,
        // so it does not consume a slot.
        while (matcher.find() && out.size < max) {
            val rawUrl = matcher.group(1) ?: continue
            val url = normalizeUrl(rawUrl)
            if (url != null && isDisplayableUrl(url)) out.add(url)
        }
    }

    private fun isDisplayableUrl(url: String): Boolean {
        if (url.isBlank() || isXmppNamespaceUrl(url)) return false
        // java.net.URI rejects strings containing characters such as spaces, which makes them
        // non-displayable. A URL also needs a parsed, non-blank host, so a bare scheme fails.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme.orEmpty().lowercase()
        val host = uri.host.orEmpty()
        if (scheme != "http" && scheme != "https") return false
        return host.isNotBlank()
    }

    private fun isXmppNamespaceUrl(url: String): Boolean {
        // These are exact, case-insensitive matches. These XMPP protocol namespace identifiers
        // look like http links but are not content to show.
        return url.equals("http://jabber.org/protocol/url-data", ignoreCase = true) ||
            url.equals("http://jabber.org/protocol/muc", ignoreCase = true) ||
            url.equals("http://jabber.org/protocol/pubsub", ignoreCase = true)
    }

    private fun normalizeUrl(url: String): String? {
        var cleaned = url.trim().trimEnd('.', ',', ';', ':', ')', ']', '}')
        if (cleaned.isEmpty()) return null

        // Wichtig: HTML Entities wie &amp; müssen in UI-URLs wieder zu & werden
        cleaned = try {
            Html.fromHtml(cleaned, Html.FROM_HTML_MODE_LEGACY).toString()
        } catch (_: Exception) { cleaned }

        return if (cleaned.startsWith("http://", ignoreCase = true) ||
            cleaned.startsWith("https://", ignoreCase = true)
        ) cleaned else "https://$cleaned"
    }

    /**
     * A declared media type decides before the URL does: image, audio and video prefixes map
     * directly, and any other non-blank type becomes FILE. Only a null or blank type falls through
     * to the extension check.
     */
    fun determineType(url: String, mediaType: String? = null): MediaType {
        mediaType?.lowercase()?.let { mt ->
            when {
                mt.startsWith("image/") -> return MediaType.IMAGE
                mt.startsWith("audio/") -> return MediaType.AUDIO
                mt.startsWith("video/") -> return MediaType.VIDEO
                mt.isNotBlank()         -> return MediaType.FILE
            }
        }
        val path = url.substringBefore('?').lowercase()
        return when {
            path.endsWith(".jpg") || path.endsWith(".jpeg") ||
                    path.endsWith(".png") || path.endsWith(".gif") ||
                    path.endsWith(".webp") || url.contains("giphy.com/media/", ignoreCase = true) ->
                MediaType.IMAGE
            // .3gpp is treated as audio while .3gp below is video. Because the checks use
            // endsWith, a .3gpp path never matches .3gp.
            path.endsWith(".mp3") || path.endsWith(".wav") ||
                    path.endsWith(".ogg") || path.endsWith(".m4a") ||
                    path.endsWith(".amr") || path.endsWith(".3gpp")    -> MediaType.AUDIO
            path.endsWith(".mp4") || path.endsWith(".webm") ||
                    path.endsWith(".mkv") || path.endsWith(".avi") ||
                    path.endsWith(".3gp")                               -> MediaType.VIDEO
            path.endsWith(".pdf") || path.endsWith(".apk") ||
                    path.endsWith(".zip") || path.endsWith(".rar") ||
                    path.endsWith(".doc") || path.endsWith(".docx") ||
                    path.endsWith(".xls") || path.endsWith(".xlsx")    -> MediaType.FILE
            else -> MediaType.WEB_LINK
        }
    }
}
