/*
 * Checks message search and the jump view it opens. The setup seeds seven messages with timestamps
 * of 1–7 s, and odd indices are marked received. Every result row shows a date containing
 * "1970-01-01", so counting nodes with that text counts results. search replaces the keyword and
 * waits for the expected count. Matches are marked in upper case, as "hello WORld" shows.
 */
package com.obdezo

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.obdezo.common.UserDefaults
import com.obdezo.db.AppDatabase
import com.obdezo.db.entity.MessageEntity
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search over the user's messages. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val texts = listOf("今天天气不错", "hello world", "我们去公园吧", "公园里人很多", "晚饭吃什么", "world peace", "明天见")
    private val app = AppRule {
        val userId = UUID.randomUUID()
        UserDefaults.putObject("anonymous_userId", userId)
        val dao = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).messageDao()
        runBlocking {
            texts.forEachIndexed { i, text -> dao.insertMessage(MessageEntity(i + 1L, text, userId, i % 2 == 1, 1000L * (i + 1))) }
        }
    }

    @get:Rule
    val chain = app.chain()

    private fun search(keyword: String, results: Int) {
        // onLast picks the search field, which comes after the chat input in the tree.
        app.compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(keyword)
        app.waitUntil("$results results for $keyword") { resultCount() == results }
    }

    /**
     * Only result rows carry the date text.
     */
    private fun resultCount() = app.compose.onAllNodesWithText("1970-01-01", substring = true).fetchSemanticsNodes().size

    /**
     * onLast picks the copy in the topmost layer, the search or jump view, rather than the chat
     * beneath it.
     */
    private fun top(text: String) = app.compose.onAllNodesWithText(text).onLast().fetchSemanticsNode().boundsInRoot.top

    @Test
    fun findsMessagesContainingTheKeywordAndMarksIt() {
        app.skipLogin()
        app.compose.onNodeWithContentDescription("Search").performClick()
        search("公园", 2)
        // "wor" matches "hello world" and "world peace", and the marked part is shown upper-cased.
        search("wor", 2)
        app.waitUntil("the marked results") { app.hasText("hello WORld") && app.hasText("WORld peace") }
        // The earlier 公园 results are gone once the keyword changes.
        assertFalse(app.hasText("公园里人很多, 1970", substring = true))
        search("火星", 0)
        app.compose.onNodeWithText("没有找到").assertExists()
    }

    @Test
    fun resultOpensJumpViewWithSurroundingMessages() {
        app.skipLogin()
        app.compose.onNodeWithContentDescription("Search").performClick()
        search("人很多", 1)
        app.compose.onAllNodesWithText("公园里人很多", substring = true).onLast().performClick()
        app.compose.onNodeWithText("搜索结果").assertExists()
        // After the jump, 明天见 appears twice: once in the chat beneath and once in the jump view.
        app.waitUntil("the surrounding messages") { app.compose.onAllNodesWithText("明天见").fetchSemanticsNodes().size == 2 }
        val tops = texts.map { top(it) }
        // The jump view lists the messages top to bottom in stored order.
        assertEquals(tops.sorted(), tops)

        // The long-press menu works inside the jump view too.
        app.compose.onAllNodesWithText("晚饭吃什么").onLast().performTouchInput { longClick() }
        app.compose.onNodeWithText("复制").performClick()
        val clipboard = app.compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("晚饭吃什么", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
