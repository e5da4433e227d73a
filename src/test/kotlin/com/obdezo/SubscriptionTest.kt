/*
 * Checks purchase and restore on the subscription screen for an account that is registered and
 * stored before launch. PayTask.answerPaidInTests decides whether payment reports success. It is a
 * static flag, so it is reset after each test. A restore succeeds only once the backend has the
 * user's orders marked paid.
 */
package com.obdezo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.obdezo.common.UserDefaults
import com.obdezo.model.User
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The subscription screen, for a logged-in user. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private lateinit var account: User
    private val app = AppRule {
        // A random eight-digit suffix gives each test a new phone number, because the backend
        // keeps accounts for the whole run.
        account = registerAccount("136${(10000000..99999999).random()}", "abc123")
        UserDefaults.putString("UserInfo", Gson().toJson(account))
    }

    @get:Rule
    val chain = app.chain()

    @After
    fun unpaid() {
        // Resetting here keeps a paid answer from carrying into later tests.
        PayTask.answerPaidInTests = false
    }

    private fun openSubscriptions() {
        // The product list is opened only after the stored login has been refreshed.
        app.waitUntil("the stored login") { app.compose.activity.authViewModel.isLoggedIn.value }
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.compose.onNodeWithText("订阅").performClick()
        app.waitUntil("the products") { app.hasText("月度会员") && app.hasText("年度会员") }
    }

    @Test
    fun unpaidPurchaseFailsAndNothingIsRestored() {
        openSubscriptions()
        app.compose.onAllNodesWithText("立即订阅").onFirst().performClick()
        app.waitUntil("the failure toast") { app.hasText("支付未完成") }
        // A failed payment must not mark any product as active.
        assertFalse(app.hasText("生效中"))
        app.compose.onNodeWithText("恢复购买").performClick()
        app.waitUntil("the restore answer") { app.hasText("恢复失败") }
    }

    @Test
    fun paidPurchaseIsMarkedAndRestored() {
        PayTask.answerPaidInTests = true
        openSubscriptions()
        app.compose.onAllNodesWithText("立即订阅").onFirst().performClick()
        app.waitUntil("the paid product") { app.hasText("生效中") }
        // Once a product is active, both its own button and the remaining buy button are disabled.
        app.compose.onNode(hasClickAction() and hasText("生效中")).assertIsNotEnabled()
        app.compose.onNode(hasClickAction() and hasText("立即订阅")).assertIsNotEnabled()

        // Every order of this user is marked paid on the backend, which is what lets the restore
        // succeed.
        app.backend.ordersOf(account.user_id.toString()).forEach { app.backend.markPaid(it) }
        app.compose.onNodeWithText("恢复购买").performClick()
        app.waitUntil("the restore answer") { app.hasText("购买已恢复") }
    }
}
