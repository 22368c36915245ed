/*
 * Starts MainActivity under Robolectric and checks that every login control and a Language entry
 * are shown.
 */
package org.zentadex.talk24

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as Android starts it: Talk24App, then MainActivity, which opens on the login screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheLoginScreen() {
        // Expected labels come from the activity's own resources, so they match the locale it
        // resolved.
        val res = app.activity.resources
        // Each node is scrolled to first, because assertIsDisplayed fails for a node outside the
        // visible area.
        listOf(R.string.jid_label, R.string.password_label, R.string.login_button, R.string.register_button, R.string.forgot_password_button)
            .forEach { app.onNodeWithText(res.getString(it)).performScrollTo().assertIsDisplayed() }
        // Matched by substring and not scrolled, so it must already be on screen.
        app.onNodeWithText("Language", substring = true).assertIsDisplayed()
    }
}
