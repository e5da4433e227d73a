package com.alipay.sdk.app

import android.app.Activity

/**
 * Stand-in for the payment SDK's PayTask, which can't be had here. It takes no money and opens no
 * payment screen: every order is answered unpaid (resultStatus other than "9000", with a memo).
 * Only a test may set [answerPaidInTests] to see the app's paid path.
 */
class PayTask(private val activity: Activity) {
    companion object {
        @Volatile
        var answerPaidInTests = false
    }

    /**
     * activity and isShowPayLoading are ignored and the call returns at once, whereas the real
     * payV2 blocks until the user finishes the payment flow.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        if (answerPaidInTests) {
            mapOf("resultStatus" to "9000", "result" to orderInfo, "memo" to "")
        } else {
            mapOf("resultStatus" to "6001", "result" to "", "memo" to "支付未完成")
        }
}
