package org.zentadex.talk24

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start, not a test of it: Robolectric, the Android host here, creates Talk24App and
 * launches MainActivity as Android would, then what the screen shows is written as a PNG to
 * target/talk24-start.png (or the path in -Dtalk24.screenshot). Run it with the README's start
 * command; the local server must be up (stubs/server/start).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Talk24Start {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        app.mainClock.advanceTimeBy(System.getProperty("talk24.wait", "2000").toLong())
        app.waitForIdle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("talk24.screenshot", "target/talk24-start.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Talk24 screen written to ${out.absolutePath}")
    }
}
