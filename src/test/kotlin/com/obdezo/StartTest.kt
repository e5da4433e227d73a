/*
 * Checks that a plain launch shows the chat, loads the sensitive-word checker and opens the chat
 * socket with the saved anonymous id. It also checks that a selectedTitleId left in preferences
 * before launch doesn't keep the app from starting.
 */
package com.obdezo

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.obdezo.common.UserDefaults
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = AppRule { testName ->
        if (testName == "savedTitleIdStillStartsTheApp") {
            // commit writes synchronously, so the value is in place before the initializers and
            // activity run.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putLong("selectedTitleId", 3L).commit()
        }
    }

    @get:Rule
    val chain = app.chain()

    @Test
    fun startShowsChatAndConnectsWithSavedId() {
        app.compose.onNodeWithText("泛应").assertIsDisplayed()
        app.compose.onNodeWithContentDescription("Send").assertIsDisplayed()
        // The checker is ready once the app has started, and it must flag this phrase.
        assertFalse(MyApplication.sensitiveWordCheck.checkClean("这是色情内容"))
        val savedId = Gson().fromJson(UserDefaults.getString("anonymous_userId"), UUID::class.java)
        // chatUsers records the user id of each socket connection, and the latest one must be the
        // id the app saved.
        app.waitUntil("the chat socket") { app.backend.chatUsers.lastOrNull() == savedId.toString() }
    }

    @Test
    fun savedTitleIdStillStartsTheApp() {
        app.compose.onNodeWithContentDescription("Send").assertIsDisplayed()
    }
}
