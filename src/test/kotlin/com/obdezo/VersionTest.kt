/*
 * Robolectric tests of the update dialog that appears 500 ms after start. The AppRule lambda
 * compares each test's method name to pick the stub backend's offered version and forced flag. The
 * @After hook resets both values so that later tests see no newer version.
 */
package com.obdezo

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The version check 500 ms after start. */
@RunWith(RobolectricTestRunner::class)
class VersionTest {
    private val app = AppRule { test ->
        backend.latestVersion = if (test == "sameVersionShowsNothing") "1.1.0" else "1.2"
        backend.forcedUpdate = test == "forcedUpdateCannotBeDismissed"
    }

    @get:Rule
    val chain = app.chain()

    @After
    fun noNewVersion() {
        app.backend.latestVersion = "1.1"
        app.backend.forcedUpdate = false
    }

    @Test
    fun newerVersionShowsADismissableDialog() {
        // 600 ms passes the 500 ms version check with some margin.
        app.idle(Duration.ofMillis(600))
        app.waitUntil("the dialog") { app.hasText("发现新版本 1.2") }
        app.compose.onNodeWithText("稍后再说").performClick()
        assertFalse(app.hasText("发现新版本 1.2"))
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        app.idle(Duration.ofMillis(600))
        app.waitUntil("the dialog") { app.hasText("发现新版本 1.2") }
        assertFalse(app.hasText("稍后再说"))
        // The unconditional press does not fail if back would leave the app, so the test can still
        // assert that the forced dialog stays.
        Espresso.pressBackUnconditionally()
        app.idle()
        assertTrue(app.hasText("发现新版本 1.2"))
    }

    @Test
    fun sameVersionShowsNothing() {
        app.idle(Duration.ofMillis(600))
        // Nothing should appear here, so no waitUntil is possible; this real wait plus idling give
        // a late reply time to render before the absence is asserted.
        Thread.sleep(500)
        app.idle()
        assertFalse(app.hasText("发现新版本", substring = true))
    }
}
