package org.zentadex.talk24.ui.components

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * A [WebView] that reports its rendered content height as its [measuredHeight], so it
 * wraps its content. The given width is passed straight through; the height gets a small
 * extra margin and never drops below a minimum.
 */
internal class FitContentWebView(
    context: Context,
) : WebView(context) {

    init {
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Height is measured as UNSPECIFIED so the parent cannot cap it below the content.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val density = resources.displayMetrics.density
        // contentHeight is in CSS pixels, so it is scaled by density. At density 2, a content
        // height of 300 gives 600 + 16 = 616 px.
        val contentHeightPx = (contentHeight * density).toInt()
        val resolvedHeight = if (contentHeightPx > 0) {
            contentHeightPx + (8f * density).toInt()
        } else {
            // Before content has laid out, contentHeight is 0, so the height measured by super is
            // used.
            measuredHeight
        }
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolvedHeight.coerceAtLeast((40f * density).toInt()),
        )
    }
}
