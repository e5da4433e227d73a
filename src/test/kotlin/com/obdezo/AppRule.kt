/*
 * Starts the app in Robolectric much as a device would, against one BackendStub shared by the
 * whole run. TestBackend starts that backend lazily and publishes its URLs as system properties,
 * so they must be set before the app reads its network settings. chain() places AppRule outside
 * the Compose rule, so before() runs before the activity launches. before() starts the backend,
 * drops the cached AppDatabase singleton, runs the per-test setup lambda with the method name
 * captured in apply, then runs androidx.startup's initializers. The helpers drive the UI and poll
 * conditions while advancing Robolectric's paused main looper.
 */
package com.obdezo

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.obdezo.backend.BackendStub
import com.obdezo.common.NetworkManager
import com.obdezo.db.AppDatabase
import com.obdezo.db.entity.MessageEntity
import com.obdezo.model.User
import com.obdezo.service.LoginOrRegisterRequest
import com.obdezo.service.SendValidateCodeRequest
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the whole run; the app's settings point at it. */
object TestBackend {
    /**
     * The lazy delegate starts the backend once per JVM and sets both properties before anything
     * can read them.
     */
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
class AppRule(private val beforeStart: AppRule.(testName: String) -> Unit = {}) : ExternalResource() {
    val compose = createAndroidComposeRule<MainActicity>()
    val backend get() = TestBackend.backend
    private var testName = ""

    // The method name is captured before super.apply, so before() can hand it to the setup lambda.
    override fun apply(base: Statement, description: Description): Statement {
        testName = description.methodName
        return super.apply(base, description)
    }

    fun chain(): RuleChain = RuleChain.outerRule(this).around(compose)

    override fun before() {
        // Touching the property forces the lazy start, so the URLs exist before the app's startup
        // code runs.
        backend
        // Reflection closes the previous test's database and clears INSTANCE, so the next
        // getInstance opens a new one. The setup lambda's inserts then land in the database the
        // app uses.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        beforeStart(testName)
        // This runs the initializers registered with androidx.startup after seeding and before the
        // Compose rule launches MainActicity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obdezo.androidx-startup")
    }

    override fun after() {
        // Delayed main-looper work gets a second to run. The application is then removed from the
        // process-wide lifecycle's observers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ProcessLifecycleOwner.get().lifecycle.removeObserver(ApplicationProvider.getApplicationContext<MyApplication>())
    }

    /** Lets the main looper's clock run, for delays and timers. */
    fun idle(duration: Duration = Duration.ofMillis(100)) {
        // Advancing the looper's clock runs due delays and timers, and waitForIdle then lets
        // Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        compose.waitForIdle()
    }

    /** Closes the login sheet that a start without a logged-in user shows over the chat. */
    fun skipLogin() {
        compose.onNodeWithText("返回").performClick()
        compose.waitForIdle()
    }

    fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    // This throws if no user info has been loaded yet.
    fun userId(): UUID = compose.activity.authViewModel.userInfo.value!!.user_id!!

    // Returns up to 100 messages from offset 0, newest first, as ChatTest's expected order shows.
    fun storedMessages(userId: UUID = userId()): List<MessageEntity> = runBlocking {
        AppDatabase.getInstance(compose.activity).messageDao().fetchRecentMessages(userId, 100, 0)
    }

    fun hasText(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Registers an account on the backend stand-in through the app's own UserApi. */
    fun registerAccount(phone: String, password: String): User = runBlocking {
        NetworkManager.userApi.sendValidateCode(SendValidateCodeRequest(phone, "register"))
        val code = backend.sentCode(phone, "register")!!
        NetworkManager.userApi.loginOrRegister(LoginOrRegisterRequest(phone, code, password, "register", "android", ""))
    }

    /** Runs the main looper and compose until the condition holds, for replies from other threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline is 10 s of wall-clock time. Each round sleeps 20 ms so other threads can
        // progress, then advances the looper 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
            idle(Duration.ofMillis(20))
        }
    }
}
