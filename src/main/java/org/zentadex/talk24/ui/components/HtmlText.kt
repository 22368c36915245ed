/*
 * Renders an HTML string in Compose, using either a TextView with spans or a WebView depending on
 * which tag names appear in the markup. The TextView path parses the HTML, then runs an effect
 * that fetches inline images with Coil and turns room links into click spans. It publishes each
 * change by copying the builder into a state that the view's update step reads. The WebView path
 * wraps the markup in a generated page styled from the given color, size and alignment, and the
 * page's script calls back into the view so it re-measures when content or images change. In both
 * paths, tapping a "muc:" link passes the room to onJoinRoom; the WebView path sends other links
 * to an external activity.
 */
package org.zentadex.talk24.ui.components

import android.annotation.SuppressLint
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.JavascriptInterface
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import coil.ImageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import java.security.SecureRandom

/**
 * When onJoinRoom is null, tapping a room link in either view does nothing.
 */
@Composable
fun HtmlText(
    html: String,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    fontSize: Float = 16f,
    centered: Boolean = false,
    onJoinRoom: ((String) -> Unit)? = null
) {
    // Markup that a TextView cannot render is shown in a WebView instead
    val isAdvanced = remember(html) {
        // This is a plain substring test on the lowercased text, keyed on html alone, so a tag
        // name inside plain text or a quoted attribute also selects the WebView.
        val lower = html.lowercase()
        lower.contains("<html") || lower.contains("<marquee") || lower.contains("<table") ||
        lower.contains("<style") || lower.contains("<div") || lower.contains("<img") || 
        lower.contains("<h1") || lower.contains("<h2") || lower.contains("<h3")
    }

    if (isAdvanced) {
        AdvancedHtmlView(html, modifier, textColor, fontSize, centered, onJoinRoom)
    } else {
        SimpleHtmlView(html, modifier, textColor, fontSize, centered, onJoinRoom)
    }
}

@Composable
private fun SimpleHtmlView(html: String, modifier: Modifier, textColor: Color, fontSize: Float, centered: Boolean, onJoinRoom: ((String) -> Unit)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Images are fetched through this loader, created once per composition, rather than through
    // the HTML parser.
    val imageLoader = remember { ImageLoader(context) }
    // The first parse shows text at once; the effect below replaces this value as images load and
    // links are rewritten, and a new html string starts over.
    val spannable = remember(html) { mutableStateOf(SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))) }

    LaunchedEffect(html) {
        // A second parse, with an image getter that returns null, gives a builder the effect can
        // change in place; the cast expects HtmlCompat to return a SpannableStringBuilder.
        val fromHtml = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, { null }, null) as SpannableStringBuilder
        val imageSpans = fromHtml.getSpans(0, fromHtml.length, ImageSpan::class.java)
        imageSpans.forEach { span ->
            val url = span.source ?: return@forEach
            // Each image loads in its own coroutine, so images may finish in any order, and each
            // completion republishes the whole text.
            scope.launch {
                val request = ImageRequest.Builder(context).data(url).build()
                val result = imageLoader.execute(request)
                val drawable = result.drawable ?: return@launch
                val originalWidth = drawable.intrinsicWidth
                val originalHeight = drawable.intrinsicHeight
                // Widths above 1000 px are capped and the height is scaled by the same ratio: 2000
                // x 1500 becomes 1000 x 750, while 600 x 400 keeps its size.
                val targetWidth = originalWidth.coerceAtMost(1000)
                val ratio = targetWidth.toFloat() / originalWidth
                val targetHeight = (originalHeight * ratio).toInt()
                drawable.setBounds(0, 0, targetWidth, targetHeight)
                val newSpan = ImageSpan(drawable, url)
                // The loaded image is attached over the same range the parsed image span covers.
                fromHtml.setSpan(newSpan, fromHtml.getSpanStart(span), fromHtml.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Assigning a new copy of the builder publishes the change, which the AndroidView
                // update step then sets on the TextView.
                spannable.value = SpannableStringBuilder(fromHtml)
            }
        }
        // "muc:" links join a chat room instead of opening a browser
        val urlSpans = fromHtml.getSpans(0, fromHtml.length, URLSpan::class.java)
        urlSpans.forEach { span ->
            val url = span.url
            if (url.startsWith("muc:", ignoreCase = true)) {
                val start = fromHtml.getSpanStart(span); val end = fromHtml.getSpanEnd(span)
                // Strips the four-character prefix, so "muc:abc" gives the room "abc".
                val roomJid = url.substring(4)
                val customSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) { onJoinRoom?.invoke(roomJid) }
                    // The link is drawn underlined in the body text color rather than the theme's
                    // link color.
                    override fun updateDrawState(ds: TextPaint) { super.updateDrawState(ds); ds.isUnderlineText = true; ds.color = textColor.toArgb() }
                }
                // The URLSpan is removed first, so a tap fires only the custom span and not the
                // default URL handling.
                fromHtml.removeSpan(span); fromHtml.setSpan(customSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.value = SpannableStringBuilder(fromHtml)
            }
        }
    }

    // Color, size, alignment and the link movement method are set once in the factory, and update
    // only replaces the text; LinkMovementMethod is what makes the clickable spans respond to
    // taps.
    AndroidView(
        factory = { ctx -> TextView(ctx).apply { movementMethod = LinkMovementMethod.getInstance(); setTextColor(textColor.toArgb()); textSize = fontSize; if (centered) { textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER; gravity = Gravity.CENTER } } },
        modifier = modifier,
        update = { view -> view.text = spannable.value }
    )
}

/**
 * Returns 32 lowercase hex characters made from 16 random bytes.
 */
private fun newScriptNonce(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    // Formatting a signed Byte with %02x uses its unsigned value, so -1 gives "ff".
    return bytes.joinToString("") { "%02x".format(it) }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun AdvancedHtmlView(html: String, modifier: Modifier, textColor: Color, fontSize: Float, centered: Boolean, onJoinRoom: ((String) -> Unit)?) {
    // Masking with 0xFFFFFF drops the alpha, so opaque red 0xFFFF0000 gives "#FF0000"; the page
    // also appends "44" to this value to make an eight-digit translucent color for table borders.
    val colorHex = String.format("#%06X", 0xFFFFFF and textColor.toArgb())
    val textAlign = if (centered) "text-align: center;" else ""
    // Each rebuild draws a fresh nonce shared by the Content-Security-Policy tag and the page's
    // script tag, so under that policy, scripts in the embedded markup without the nonce do not
    // run.
    val paddedHtml = remember(html, colorHex, fontSize, centered) {
        val nonce = newScriptNonce()
        """
        <!DOCTYPE html>
        <html>
        <head>
            <meta http-equiv="Content-Security-Policy" content="script-src 'nonce-$nonce'; object-src 'none'; base-uri 'none'">
            <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
            <style>
                * { box-sizing: border-box; }
                html, body {
                    background-color: transparent !important;
                    margin: 0 !important;
                    padding: 0 !important;
                    width: 100%;
                    overflow: hidden;
                }
                body {
                    color: $colorHex;
                    font-family: sans-serif;
                    font-size: ${fontSize}px;
                    line-height: 1.4;
                    word-wrap: break-word;
                    $textAlign
                }
                #measure_wrapper {
                    padding: 8px;
                    display: block;
                    width: 100%;
                    min-height: 1px;
                }
                img { max-width: 100% !important; height: auto !important; display: block; margin: 8px auto; }
                table { width: 100% !important; border-collapse: collapse; margin: 8px 0; table-layout: fixed; }
                marquee { width: 100%; display: block; }
                td, th { border: 1px solid ${colorHex}44; padding: 6px; word-break: break-all; }
                a { color: $colorHex; text-decoration: underline; }
            </style>
        </head>
        <body>
            <div id="measure_wrapper">$html</div>
            <script nonce="$nonce">
                const wrapper = document.getElementById('measure_wrapper');
                const sendUpdate = () => {
                    Android.requestUpdate();
                };
                const resizeObserver = new ResizeObserver(sendUpdate);
                resizeObserver.observe(wrapper);
                window.onload = sendUpdate;
                document.querySelectorAll('img').forEach(img => {
                    img.addEventListener('load', sendUpdate);
                });
            </script>
        </body>
        </html>
        """.trimIndent()
    }

    // Inside the page, a ResizeObserver on the wrapper, the window load event and every image load
    // all call the Android bridge.
    AndroidView(
        factory = { ctx ->
            val view = FitContentWebView(ctx)
            view.settings.apply { 
                // The sizing script needs JavaScript; DOM storage is also turned on.
                javaScriptEnabled = true
                domStorageEnabled = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                // A zoom of 100 keeps the system text scale from changing the pixel font size
                // written into the page.
                textZoom = 100
            }
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // Called from the page script whenever the content size changes
            view.addJavascriptInterface(object {
                @JavascriptInterface
                fun requestUpdate() {
                    // JavaScript interface calls arrive off the UI thread, so the layout and
                    // redraw are posted to the view.
                    view.post {
                        view.requestLayout()
                        view.invalidate()
                    }
                }
            }, "Android")

            view.webViewClient = object : WebViewClient() {
                // Every navigation is intercepted and returns true, so the WebView stays on the
                // generated page; room links go to onJoinRoom, while other links go to an
                // ACTION_VIEW intent.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    if (url.startsWith("muc:", ignoreCase = true)) { onJoinRoom?.invoke(url.substring(4)); return true }
                    // If no activity can be started for the link, for example because none handles
                    // it, the exception is swallowed and the tap does nothing.
                    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: Exception) {}
                    return true
                }
            }
            view
        },
        modifier = modifier.fillMaxWidth(),
        update = { wv -> 
            // Reload only when the generated page has changed
            val currentHash = paddedHtml.hashCode().toString()
            if (wv.getTag(org.zentadex.talk24.R.id.webview_content_tag) as? String != currentHash) {
                // Relative URLs in the markup resolve against this base.
                wv.loadDataWithBaseURL("https://local.talk24", paddedHtml, "text/html", "UTF-8", null)
                wv.setTag(org.zentadex.talk24.R.id.webview_content_tag, currentHash)
            }
        }
    )
}
