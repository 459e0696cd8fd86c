/*
 * Writes any given system properties into preferences before launch and then lets the activity run
 * in real time. It advances the main looper alongside wall-clock sleeps for the requested number
 * of seconds. Inside onActivity it then prints every text node and saves the window as a PNG. Each
 * tick sleeps 100 ms and also moves the looper clock by 100 ms, so both real network replies and
 * posted timers make progress.
 */
package com.fenrovik.meettv

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Android host for the README's start command (not a test): runs MainActivity under
 * Robolectric against the backend at -Dmeettv.api for -Dmeettv.seconds, then prints the screen's
 * text and writes target/screen.png. -Dmeettv.tvId sets the TV id the backend knows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MeetTvHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val prefs = ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSharedPreferences("meet_tv_prefs", 0).edit()
        // An absent property leaves that preference as it was.
        System.getProperty("meettv.api")?.let { prefs.putString("api_base_url", it) }
        System.getProperty("meettv.tvId")?.let { prefs.putString("tv_id", it) }
        prefs.commit()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            repeat(10 * (System.getProperty("meettv.seconds") ?: "5").toInt()) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            // Prints one line for each node that has text, with the node's text pieces joined by
            // spaces.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
            // The path is relative to the working directory, and opening the stream fails if the
            // target folder doesn't exist.
            File("target/screen.png").outputStream().use {
                activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }
}
