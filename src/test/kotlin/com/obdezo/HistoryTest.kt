/*
 * Checks paging of stored history and the per-message actions. The setup seeds 45 messages with
 * ids 1..45, timestamps of 1000·i ms and even ids marked received. The list shows the newest 20
 * first, and scrolling to the top loads the next 20. The item count is read from the error that
 * scrolling out of range raises. A tap toggles a message's time, and a long press opens copy, edit
 * and delete.
 */
package com.obdezo

import android.content.ClipboardManager
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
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

/** History and the actions on a message, on 45 stored messages. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val userId = UUID.randomUUID()
    private val app = AppRule {
        UserDefaults.putObject("anonymous_userId", userId)
        val dao = AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).messageDao()
        runBlocking {
            (1..45).forEach { dao.insertMessage(MessageEntity(it.toLong(), "历史消息$it", userId, it % 2 == 0, 1000L * it)) }
        }
    }

    @get:Rule
    val chain = app.chain()

    private val list get() = app.compose.onNode(hasScrollToIndexAction())

    /** The list's item count, read from the bounds that scrolling past its end reports. */
    private fun itemCount(): Int = runCatching { list.performScrollToIndex(1000) }.exceptionOrNull()!!
        .message!!.substringAfter("[0, ").substringBefore(")").toInt()

    @Test
    fun newestTwentyLoadThenScrollingToTopLoadsEarlier() {
        app.skipLogin()
        assertEquals(20, itemCount())
        list.performScrollToIndex(0)
        // Reaching index 0 loads one more page of 20, giving 40 rather than all 45.
        app.waitUntil("the earlier messages") { itemCount() == 40 }
    }

    @Test
    fun tapShowsTimeAndMenuCopiesEditsAndDeletes() {
        app.skipLogin()
        app.compose.onNodeWithText("历史消息44").performClick()
        // Message 44's timestamp is 44 s after the epoch, so its shown date contains 1月1日. A
        // second tap hides it again.
        app.compose.onNodeWithText("1月1日, 00:00", substring = true).assertExists()
        app.compose.onNodeWithText("历史消息44").performClick()
        assertFalse(app.hasText("1月1日", substring = true))

        app.compose.onNodeWithText("历史消息43").performTouchInput { longClick() }
        app.compose.onNodeWithText("复制").performClick()
        val clipboard = app.compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("历史消息43", clipboard.primaryClip!!.getItemAt(0).text.toString())

        app.compose.onNodeWithText("历史消息44").performTouchInput { longClick() }
        app.compose.onNodeWithText("编辑").performClick()
        // Edit puts the message text into the chat input.
        app.compose.onNode(hasSetTextAction()).assertTextEquals("历史消息44")

        app.compose.onNodeWithText("历史消息45").performTouchInput { longClick() }
        app.compose.onNodeWithText("删除").performClick()
        app.waitUntil("the deletion") { !app.hasText("历史消息45") }
        // After message 45 is deleted, message 44 is the newest stored one.
        assertEquals("历史消息44", app.storedMessages(userId).first().msg)
    }
}
