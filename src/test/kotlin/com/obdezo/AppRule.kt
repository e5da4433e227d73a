package com.obdezo

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.obdezo.backend.BackendStub
import com.obdezo.db.AppDatabase
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the whole run; the app's settings point at it. */
object TestBackend {
    val backend: BackendStub by lazy {
        BackendStub().start().also {
            System.setProperty("api.baseUrl", it.baseUrl)
            System.setProperty("api.chatUrl", it.chatUrl)
        }
    }
}

/**
 * Starts the app the way a device would: a fresh database, androidx.startup's provider (which
 * Robolectric doesn't create), then MainActicity. Afterwards the process goes to the background.
 */
class AppRule(private val beforeStart: () -> Unit = {}) : ExternalResource() {
    val compose = createAndroidComposeRule<MainActicity>()
    val backend get() = TestBackend.backend

    fun chain(): RuleChain = RuleChain.outerRule(this).around(compose)

    override fun before() {
        backend
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        beforeStart()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obdezo.androidx-startup")
    }

    override fun after() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ProcessLifecycleOwner.get().lifecycle.removeObserver(ApplicationProvider.getApplicationContext<MyApplication>())
    }

    /** Lets the main looper's clock run, for delays and timers. */
    fun idle(duration: Duration = Duration.ofMillis(100)) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        compose.waitForIdle()
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        try {
            compose.waitUntil(10_000) { condition() }
        } catch (e: Throwable) {
            throw AssertionError("timed out waiting for $what", e)
        }
    }
}
