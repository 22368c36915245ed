package org.zentadex.talk24

import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.shadows.ShadowLooper

/**
 * Runs [block] off the main thread while the rule keeps the main looper going: the app's own
 * coroutines (settings store, ad-hoc commands) may need the main thread while the test waits.
 */
fun <T> AndroidComposeTestRule<*, *>.offMain(timeoutMillis: Long = 60_000, block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    // Runs the main looper's due tasks on each check: the app's coroutines resume there.
    waitUntil(timeoutMillis) { ShadowLooper.idleMainLooper(); result.isCompleted }
    return runBlocking { result.await() }
}

/** Signs the app out and forgets the stored credentials, so the next test starts at the login screen. */
fun AndroidComposeTestRule<*, MainActivity>.forgetTheSession() {
    val manager = (activity.application as Talk24App).xmppManager
    manager.disconnect()
    val settings = manager.settingsRepository
    // The settings store outlives each test's application under Robolectric; a write that does not
    // finish here is left to the next test's own login rather than failing this one.
    runCatching {
        offMain(20_000) {
            settings.updateLoginCredentials("", "")
            settings.setAutoLogin(false)
        }
    }
}

/** Waits until the login screen shows its JID field (the first composition may take a while). */
fun AndroidComposeTestRule<*, MainActivity>.awaitLoginScreen() {
    val label = activity.getString(R.string.jid_label)
    waitUntil(20_000) { ShadowLooper.idleMainLooper(); onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
}

/** Arabic, the default language, lays the screens out right to left: their end is the left edge. */
private val AndroidComposeTestRule<*, MainActivity>.rightToLeft get() = activity.window.decorView.layoutDirection == View.LAYOUT_DIRECTION_RTL

/** How far [node] reaches toward the end of the line: its right edge, mirrored in a right-to-left layout. */
fun AndroidComposeTestRule<*, MainActivity>.endOf(node: SemanticsNode) = if (rightToLeft) -node.boundsInRoot.left else node.boundsInRoot.right

/** Where [node] starts along the line, mirrored the same way. */
fun AndroidComposeTestRule<*, MainActivity>.startOf(node: SemanticsNode) = if (rightToLeft) -node.boundsInRoot.right else node.boundsInRoot.left
