/*
 * Checks the chat screen end to end against BackendStub, whose plain reply is "泛应：你说「…」". A sent
 * message is stored together with its reply. Sensitive text is stored but never answered. A reply
 * without text becomes a system message. A typed draft survives a visit to settings. Blank input
 * only shows a toast.
 */
package com.obdezo

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obdezo.common.UserDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app = AppRule()

    @get:Rule
    val chain = app.chain()

    @Test
    fun sentMessageIsStoredAndAnswered() {
        app.skipLogin()
        app.send("你好")
        app.waitUntil("the reply") { app.hasText("泛应：你说「你好」") }
        // Newest first: the reply, marked received, then the user's own message.
        assertEquals(listOf("泛应：你说「你好」" to true, "你好" to false), app.storedMessages().map { it.msg to it.isReceived })
    }

    @Test
    fun sensitiveMessageStaysButIsNotSent() {
        app.skipLogin()
        app.send("发一张裸照")
        app.waitUntil("the toast") { app.hasText("检测到敏感文字", substring = true) }
        // A real sleep plus idling gives time for a reply that must not arrive.
        Thread.sleep(500)
        app.idle()
        assertEquals(listOf("发一张裸照"), app.storedMessages().map { it.msg })
        assertFalse(app.hasText("你说", substring = true))
    }

    @Test
    fun replyWithoutTextAddsTheSystemMessage() {
        // With persona type 2 and no stored description, the reply carries no text, and the app
        // stores a message named 系统消息 in its place.
        UserDefaults.putInt("ai_persona_type", 2)
        app.skipLogin()
        app.send("你是谁")
        app.waitUntil("the system message") { app.hasText("我没有反应过来，可以再说一次吗🦉") }
        assertEquals("系统消息", app.storedMessages().first().aiName)
    }

    @Test
    fun draftOutlastsAVisitToSettings() {
        app.skipLogin()
        app.compose.onNode(hasSetTextAction()).performTextInput("草稿")
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.compose.onNodeWithContentDescription("Back").performClick()
        app.compose.onNode(hasSetTextAction()).assertTextEquals("草稿")
    }

    @Test
    fun emptyInputShowsToast() {
        app.skipLogin()
        // Whitespace-only input counts as empty, so nothing is stored.
        app.send("   ")
        app.compose.onNodeWithText("发送内容不能为空").assertExists()
        assertEquals(emptyList<String>(), app.storedMessages().map { it.msg })
    }
}
