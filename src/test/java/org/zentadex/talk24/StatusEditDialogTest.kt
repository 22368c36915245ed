/*
 * Renders StatusEditDialog with the available mode and an empty status inside a plain
 * ComponentActivity, switches the mode to do-not-disturb, presses OK, and checks what onConfirm
 * received. The chain's outer watcher registers that activity with Robolectric's package manager
 * before the compose rule, wrapped inside it, launches the activity.
 */
package org.zentadex.talk24

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.jivesoftware.smack.packet.Presence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zentadex.talk24.ui.components.StatusEditDialog

/** The status dialog, rendered with the strings of the aapt-built resources. */
@RunWith(RobolectricTestRunner::class)
class StatusEditDialogTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // ComponentActivity is added to the package manager so that the rule's launch of it
            // resolves; IfNotPresent keeps a repeated start from adding it twice.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun pickingAModeAndClearingTheTextConfirmsModeWithoutStatus() {
        // Stays null unless onConfirm runs, so the checks at the end also fail if OK never
        // confirms.
        var confirmed: Pair<Presence.Mode?, String?>? = null
        compose.setContent {
            StatusEditDialog(mode = Presence.Mode.available, status = "", onDismiss = {}, onConfirm = { m, s -> confirmed = m to s })
        }
        compose.onNodeWithText("Edit status").assertIsDisplayed()
        val res = compose.activity.resources
        compose.onNodeWithText(res.getString(R.string.mode_available)).assertIsDisplayed()
        compose.onNodeWithText(res.getString(R.string.mode_dnd)).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText(res.getString(android.R.string.ok)).performClick()
        assertEquals(Presence.Mode.dnd, confirmed?.first)
        // An empty status text is expected to reach onConfirm as null, not as an empty string.
        assertNull(confirmed?.second)
    }
}
