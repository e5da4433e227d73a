/*
 * Robolectric UI tests of the account flows. They act through visible texts and content
 * descriptions, then wait on AuthViewModel state, stored messages or backend records rather than
 * on fixed delays. Each test first registers a fresh account. Tests whose names start with
 * "settings" also find it stored as UserInfo, so they begin signed in.
 */
package com.obdezo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.Gson
import com.obdezo.common.NetworkManager
import com.obdezo.common.UserDefaults
import com.obdezo.model.User
import com.obdezo.service.LoginOrRegisterRequest
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Login, SMS code, register, anonymous history and settings. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own 11-digit number: "139" plus
     * eight random digits, such as 13912345678.
     */
    private val phone = "139${(10000000..99999999).random()}"
    private lateinit var account: User
    /**
     * The setup lambda receives the test's name, which decides whether the account is stored.
     */
    private val app = AppRule { test ->
        account = registerAccount(phone, "abc123")
        if (test.startsWith("settings")) UserDefaults.putString("UserInfo", Gson().toJson(account))
    }

    @get:Rule
    val chain = app.chain()

    private val auth get() = app.compose.activity.authViewModel

    /**
     * hasText also matches a field's placeholder, so an empty field is found by its hint. Once it
     * holds text, the hint is gone and the field is found by its content instead.
     */
    private fun field(hint: String) = app.compose.onNode(hasSetTextAction() and hasText(hint))

    private fun agree() {
        app.compose.onNodeWithText("同意用户协议和隐私政策").performClick()
        // Exact matching leaves out the long agreement line, and the last node whose whole text is
        // 同意 is clicked.
        app.compose.onAllNodesWithText("同意").onLast().performClick()
    }

    @Test
    fun passwordLogin() {
        // With 13912345678, take(7) types 1391234, which brings up the format error. drop(7) then
        // appends 5678 to that same field.
        field("请输入手机号").performTextInput(phone.take(7))
        app.compose.onNodeWithText("请输入正确的手机号").assertExists()
        app.compose.onNode(hasSetTextAction() and hasText(phone.take(7))).performTextInput(phone.drop(7))
        // Both clicks before agree() send an incomplete form, first with no password and then with
        // no agreement, so no login may happen.
        app.compose.onAllNodesWithText("登录").onLast().performClick()
        field("请输入密码").performTextInput("abc123")
        app.compose.onAllNodesWithText("登录").onLast().performClick()
        app.idle()
        assertFalse("needs an empty-free form and the agreement", auth.isLoggedIn.value)
        agree()
        assertTrue(auth.isAgreedToPrivacy.value)
        app.compose.onAllNodesWithText("登录").onLast().performClick()
        app.waitUntil("the login") { auth.isLoggedIn.value }
        assertEquals(account.user_id, auth.userInfo.value!!.user_id)
    }

    @Test
    fun wrongPasswordIsRefused() {
        agree()
        field("请输入手机号").performTextInput(phone)
        field("请输入密码").performTextInput("abc124")
        app.compose.onAllNodesWithText("登录").onLast().performClick()
        app.waitUntil("the error") { app.hasText("手机号或密码错误") }
        assertFalse(auth.isLoggedIn.value)
    }

    @Test
    fun smsCodeLogin() {
        app.compose.onNodeWithText("验证码登录").performClick()
        agree()
        field("请输入手机号").performTextInput(phone)
        app.compose.onNodeWithText("获取验证码").performClick()
        // After the request the button becomes a countdown from 60, and the resend node with a
        // click action stays disabled meanwhile.
        app.waitUntil("the countdown") { app.hasText("重新发送60") }
        app.compose.onNodeWithText("重新发送60").assertExists()
        app.compose.onNode(hasText("重新发送", substring = true) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick)).assertIsNotEnabled()
        // The code is read from what the backend recorded for this phone under the loginWithVcode
        // purpose.
        field("请输入验证码").performTextInput(app.backend.sentCode(phone, "loginWithVcode")!!)
        app.compose.onAllNodesWithText("登录").onLast().performClick()
        app.waitUntil("the login") { auth.isLoggedIn.value }
        assertEquals(account.user_id, auth.userInfo.value!!.user_id)
    }

    @Test
    fun registerWithAgreementSheet() {
        app.compose.onNodeWithText("注册").performClick()
        app.compose.onNodeWithText("同意").performClick()
        assertTrue(auth.isAgreedToPrivacy.value)
        field("请输入手机号").performTextInput("13700000001")
        field("请输入密码").performTextInput("abc123")
        app.compose.onNodeWithText("获取验证码").performClick()
        // The test waits for the backend to hold a register code before reading it.
        app.waitUntil("the code") { app.backend.sentCode("13700000001", "register") != null }
        field("请输入验证码").performTextInput(app.backend.sentCode("13700000001", "register")!!)
        app.compose.onNodeWithText("同意协议并注册").performClick()
        app.waitUntil("the toast") { app.hasText("注册成功") }
        assertTrue(auth.isLoggedIn.value)
    }

    /**
     * Chats anonymously and records that user's id. It then signs in from settings and stops at
     * the question whether to merge the earlier history.
     */
    private fun loginAfterChatting(): java.util.UUID {
        app.skipLogin()
        app.send("登录前")
        app.waitUntil("the reply") { app.hasText("泛应：你说「登录前」") }
        val anonymous = app.userId()
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.compose.onNodeWithText("点击登录").performClick()
        agree()
        field("请输入手机号").performTextInput(phone)
        field("请输入密码").performTextInput("abc123")
        app.compose.onAllNodesWithText("登录").onLast().performClick()
        app.waitUntil("the question") { app.hasText("要把登录前的聊天记录合并到当前账号吗？") }
        return anonymous
    }

    @Test
    fun anonymousMessagesAreMerged() {
        val anonymous = loginAfterChatting()
        app.compose.onNodeWithText("合并").performClick()
        // Two messages, the one sent and its echoed reply, must move to the account, the anonymous
        // user must keep none, and the prompt must close.
        app.waitUntil("the merge") { app.storedMessages(account.user_id!!).size == 2 }
        assertEquals(0, app.storedMessages(anonymous).size)
        assertFalse(app.hasText("合并"))
    }

    @Test
    fun anonymousMessagesAreDropped() {
        val anonymous = loginAfterChatting()
        app.compose.onNodeWithText("删除").performClick()
        app.waitUntil("the drop") { app.storedMessages(anonymous).isEmpty() }
        assertEquals(0, app.storedMessages(account.user_id!!).size)
    }

    @Test
    fun settingsEditNameAvatarSubscriptionAndLogout() {
        app.waitUntil("the stored login") { auth.isLoggedIn.value }
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.compose.onNodeWithText("点击编辑").performClick()
        // The last text input on screen is the name editor. Its whole content is replaced.
        app.compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("阿明")
        app.compose.onNodeWithText("保存").performClick()
        app.waitUntil("the new name") { app.hasText("阿明") }

        val picked = Uri.parse("content://gallery/me.png")
        // The shadow content resolver serves the PNG bytes at a made-up gallery URI, so the avatar
        // pick can read an image.
        shadowOf(app.compose.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(PNG))
        // The avatar has no text, so it is found as the clickable node 50 wide in root bounds.
        app.compose.onNode(SemanticsMatcher("the avatar") { SemanticsActions.OnClick in it.config && it.boundsInRoot.width == 50f }).performClick()
        val launch = shadowOf(app.compose.activity).nextStartedActivityForResult
        // Returning the picker result by hand completes the pick. The file named after the user id
        // in filesDir proves the image was saved.
        shadowOf(app.compose.activity).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertTrue(File(app.compose.activity.filesDir, "user_avatar_${account.user_id}.png").exists())

        app.compose.onNodeWithText("订阅").performClick()
        app.compose.onNodeWithContentDescription("Back").performClick()

        app.compose.onNodeWithText("退出登录").performClick()
        app.compose.onNodeWithText("确定要退出登录吗？").assertExists()
        app.compose.onNodeWithText("确定").performClick()
        // Logout swaps in an anonymous user instead of null and removes the stored UserInfo.
        app.waitUntil("the anonymous user") { auth.userInfo.value!!.anonymous }
        assertEquals(null, UserDefaults.getString("UserInfo"))
        // Signed out, the login sheet is up again.
        app.compose.onNodeWithText("验证码登录").assertExists()
    }

    @Test
    fun settingsRemoveAccount() {
        app.waitUntil("the stored login") { auth.isLoggedIn.value }
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.compose.onNodeWithText("注销账号").performClick()
        app.compose.onNodeWithText("确定").performClick()
        app.waitUntil("the anonymous user") { auth.userInfo.value!!.anonymous }
        app.compose.onNodeWithText("注销成功").assertExists()
        // Calls the API directly to check that the removed account's password no longer signs in;
        // err_code "1" is expected.
        val login = runBlocking {
            NetworkManager.userApi.loginOrRegister(LoginOrRegisterRequest(phone, "", "abc123", "loginWithPsw", "android", ""))
        }
        assertEquals("1", login.err_code)
    }

    private companion object {
        /**
         * The image bytes the fake gallery URI serves, decoded once for the class.
         */
        val PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0
        )
    }
}
