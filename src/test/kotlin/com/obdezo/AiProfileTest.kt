/*
 * Drives the AI profile side menu through Compose semantics and checks the results in Room,
 * UserDefaults, the files directory and the personas that BackendStub received. The AppRule setup
 * lambda seeds state by test method name before the app launches. Every test gets a fixed
 * anonymous user id. The name-and-avatar test also gets one stored message, description tests
 * start in persona type 2, and the chat-import test starts in type 3. Most tests call openMenu
 * first, which dismisses the login sheet. Results that arrive from other threads are awaited with
 * AppRule.waitUntil rather than asserted at once.
 */
package com.obdezo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obdezo.common.UserDefaults
import com.obdezo.db.AppDatabase
import com.obdezo.db.entity.MessageEntity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The AI profile side menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiProfileTest {
    /**
     * A fresh random id per test instance keys the config rows, persona rows and avatar file.
     * Uploads can then be told apart from other tests' uploads, which stay in the run-wide
     * backend.
     */
    private val userId = UUID.randomUUID()
    /**
     * This runs inside AppRule.before(), after the cached database is dropped and before startup
     * initializers and the activity run, so the app reads these values at launch.
     */
    private val app = AppRule { test ->
        UserDefaults.putObject("anonymous_userId", userId)
        // The single stored message gives the chat a bubble whose bounds locate the avatar drawn
        // beside it.
        if (test == "nameAndAvatarShowInMenuAndChat") runBlocking {
            AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).messageDao()
                .insertMessage(MessageEntity(1, "我在", userId, true, 1000))
        }
        // This matches descriptionIsStoredUploadedAndSent, descriptionWithSensitiveWordsIsRefused
        // and descriptionRejectedByServerIsMarkedFailed, so all three open in description mode.
        if (test.startsWith("description")) UserDefaults.putInt("ai_persona_type", 2)
        if (test == "chatImportLearnsThePickedSpeaker") UserDefaults.putInt("ai_persona_type", 3)
    }

    /**
     * The chain puts AppRule outside the Compose rule, so the seeding above happens before the
     * activity starts.
     */
    @get:Rule
    val chain = app.chain()

    /**
     * As a getter it calls AppDatabase.getInstance on every use, which always returns the instance
     * opened for this test.
     */
    private val dao get() = AppDatabase.getInstance(app.compose.activity)

    private fun openMenu() {
        app.skipLogin()
        app.compose.onNodeWithContentDescription("Menu").performClick()
        app.compose.waitForIdle()
    }

    /**
     * The name only appears in failure messages. onNode fails if the predicate matches zero nodes
     * or more than one.
     */
    private fun byMatcher(name: String, match: (androidx.compose.ui.semantics.SemanticsNode) -> Boolean) =
        app.compose.onNode(SemanticsMatcher(name, match))

    @Test
    fun nameAndAvatarShowInMenuAndChat() {
        openMenu()
        // The edit button is singled out as a Button carrying neither text nor a content
        // description. A second node of that kind would make onNode fail.
        byMatcher("the name's edit button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config
        }.performClick()
        // onLast picks the field in the dialog, because the chat input is also a set-text node and
        // comes earlier in the tree.
        app.compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("小白")
        app.compose.onNodeWithText("确定").performClick()
        // The nickname is stored in configDao under a per-user key, and the write finishes off the
        // main thread.
        app.waitUntil("the saved name") { runBlocking { dao.configDao().getConfig("ai_nickname_$userId") } == "小白" }

        // A 4×4 red PNG is registered under a made-up content URI, so the app's read of the picked
        // image gets real, decodable bytes.
        val picked = Uri.parse("content://gallery/red.png")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(app.compose.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png.toByteArray()))
        // The avatar is found as the clickable node that is exactly 150 px wide in root
        // coordinates.
        byMatcher("the avatar") { SemanticsActions.OnClick in it.config && it.boundsInRoot.width == 150f }.performClick()
        // Robolectric records the picker launch instead of running it. receiveResult then hands
        // back the URI as if the user had chosen it.
        val launch = shadowOf(app.compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, launch.intent.action)
        shadowOf(app.compose.activity).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The picked image is copied into filesDir under a per-user file name.
        assertTrue(File(app.compose.activity.filesDir, "ai_avatar_$userId.png").exists())

        app.compose.onNodeWithContentDescription("关闭").performClick()
        app.compose.waitForIdle()
        app.compose.onNodeWithText("小白").assertExists()
        val bubble = app.compose.onNodeWithText("我在").fetchSemanticsNode().boundsInWindow
        val screen = app.compose.activity.window.decorView.let { view ->
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        // The pixel 28 px left of the bubble and 20 px below its top must be red, so it lies
        // inside the avatar. For a bubble at left 200 and top 100, that is pixel (172, 120).
        assertEquals(Color.RED, screen.getPixel((bubble.left - 28).toInt(), (bubble.top + 20).toInt()))
    }

    @Test
    fun modeSwitchKeepsTheChoice() {
        openMenu()
        // Each choice in the mode switch writes ai_persona_type immediately: 2 for 背景描述 and 3 for
        // 对话导入. Each mode then shows its own prompt.
        app.compose.onNodeWithText("切换人设模式").performClick()
        app.compose.onNodeWithText("写一段TA的人设背景").assertExists()
        app.compose.onNodeWithText("背景描述").performClick()
        assertEquals(2, UserDefaults.getInt("ai_persona_type"))
        app.compose.onNodeWithText("人设描述").assertExists()
        app.compose.onNodeWithText("切换人设模式").performClick()
        app.compose.onNodeWithText("对话导入").performClick()
        assertEquals(3, UserDefaults.getInt("ai_persona_type"))
        app.compose.onNodeWithText("还没有导入任何对话", substring = true).assertExists()
    }

    @Test
    fun tagsAreKeptAndSent() {
        openMenu()
        // Each tag is added through its own dialog, with onLast again choosing the dialog field
        // over the chat input.
        listOf("温柔", "爱笑", "暴躁").forEach { tag ->
            app.compose.onNodeWithText("添加标签").performClick()
            app.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(tag)
            app.compose.onNodeWithText("确定").performClick()
        }
        // Deleting asks for confirmation, hence the second 确定.
        app.compose.onNodeWithContentDescription("删除暴躁").performClick()
        app.compose.onNodeWithText("确定").performClick()
        // Tags are stored comma-joined in insertion order, so removing the third of three leaves
        // "温柔,爱笑".
        app.waitUntil("the kept tags") { runBlocking { dao.configDao().getConfig("ai_persona_tag_$userId") } == "温柔,爱笑" }
        app.compose.onNodeWithText("切换人设模式").performClick()
        app.compose.onNodeWithText("标签").performClick()
        app.compose.onNodeWithContentDescription("关闭").performClick()
        app.send("在吗")
        // After switching to tag mode, the reply echoes the stored tags, which shows they were
        // sent with the message.
        app.waitUntil("the reply") { app.hasText("泛应（温柔,爱笑）：你说「在吗」") }
    }

    private fun saveDescription(text: String) {
        openMenu()
        app.compose.onNodeWithContentDescription("Edit", useUnmergedTree = true).performClick()
        // Empty text skips typing, so Save submits an empty description.
        if (text.isNotEmpty()) app.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        app.compose.onNodeWithContentDescription("Save").performClick()
    }

    @Test
    fun descriptionIsStoredUploadedAndSent() {
        saveDescription("一只爱吃鱼的小猫")
        // Any matching entry is enough, because personas holds uploads from every test in the run.
        app.waitUntil("the upload") { app.backend.personas.values.any { it.get("personaContent").asString == "一只爱吃鱼的小猫" } }
        // analyzeResult becomes true only after the server's answer is stored.
        app.waitUntil("the stored result") { runBlocking { dao.aiPersonaDao().getPersona(userId, 2) }?.analyzeResult == true }
        app.compose.onNodeWithContentDescription("关闭").performClick()
        app.send("你好")
        app.waitUntil("the reply") { app.hasText("泛应（人设：一只爱吃鱼的小猫）：你说「你好」") }
    }

    @Test
    fun descriptionWithSensitiveWordsIsRefused() {
        saveDescription("色情描述")
        app.compose.onNodeWithText("检测到敏感内容，请修改").assertExists()
        // A refused description is neither stored nor uploaded. The upload check filters by this
        // test's userId because the backend outlives each test.
        assertEquals(null, runBlocking { dao.aiPersonaDao().getPersona(userId, 2) })
        assertTrue(app.backend.personas.values.none { it.get("userId").asString == userId.toString() })
    }

    @Test
    fun descriptionRejectedByServerIsMarkedFailed() {
        saveDescription("")
        // The empty description is still stored locally before the server answers.
        app.waitUntil("the stored persona") { runBlocking { dao.aiPersonaDao().getPersona(userId, 2) } != null }
        // There is no positive signal for the rejection to wait on, so three rounds of a 200 ms
        // real sleep plus looper idling give it time to land.
        repeat(3) { Thread.sleep(200); app.idle() }
        // The row must exist and still be marked not analysed.
        assertFalse(runBlocking { dao.aiPersonaDao().getPersona(userId, 2) }!!.analyzeResult)
    }

    @Test
    fun chatImportLearnsThePickedSpeaker() {
        openMenu()
        app.compose.onNodeWithContentDescription("Edit", useUnmergedTree = true).performClick()
        // Cancelling the first edit must close the dialog without saving anything.
        app.compose.onNodeWithText("取消").performClick()
        assertFalse(app.hasText("编辑对话"))
        app.compose.onNodeWithContentDescription("Edit", useUnmergedTree = true).performClick()
        // A three-line, two-speaker transcript. The speaker chips offered afterwards come from the
        // names before the colons.
        app.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("小明: 今天好冷呀\n小红: 多穿点\n小明: 好的")
        app.compose.onNodeWithText("小红").performClick()
        app.compose.onNodeWithText("保存").performClick()
        app.waitUntil("the upload") { app.backend.personas.values.any { it.get("userId").asString == userId.toString() } }
        val uploaded = app.backend.personas.values.first { it.get("userId").asString == userId.toString() }
        assertEquals("小红", uploaded.get("analyzeTarget").asString)
        // analyzeFrom 3 matches the persona type seeded for this test.
        assertEquals(3, uploaded.get("analyzeFrom").asInt)
        assertFalse(app.hasText("编辑对话"))
    }
}
