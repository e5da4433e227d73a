/*
 * Holds the subscription screen's state as StateFlows and runs three coroutine flows on
 * viewModelScope: loading products, buying one, and restoring purchases. Each flow reports its
 * outcome by setting toastMessage and then raising showToast, which the UI lowers through
 * hideToast or resetToast. A purchase creates a prepay order, records its trade number in
 * pendingOrders, pays, and on success marks the matching product as subscribed.
 * purchasingProductId lets only one purchase run at a time.
 */
package com.obdezo.controller

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdezo.common.NetworkManager
import com.obdezo.service.SubscriptionService
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscriptionViewModel : ViewModel() {

    /**
     * The service is built once per view model, on NetworkManager's subscription API.
     */
    private val subscriptionService = SubscriptionService(NetworkManager.subscriptionApi)

    private val _subscriptions = MutableStateFlow<List<SubscriptionProduct>>(emptyList())
    val subscriptions: StateFlow<List<SubscriptionProduct>> = _subscriptions

    private val _showToast = MutableStateFlow(false)
    val showToast: StateFlow<Boolean> = _showToast

    private val _toastMessage = MutableStateFlow("")
    val toastMessage: StateFlow<String> = _toastMessage

    private val _isLoading = MutableStateFlow(false)
    /**
     * isLoading is driven only by fetch and restore; a purchase in progress shows through
     * purchasingProductId instead.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 正在购买中的商品 id（不为 null 时拒绝新的购买，购买流程结束后清空）
    private val _purchasingProductId = MutableStateFlow<String?>(null)
    val purchasingProductId: StateFlow<String?> = _purchasingProductId

    // outTradeNo -> productId 映射；支付成功后据此把对应商品记为已订阅
    private val pendingOrders = ConcurrentHashMap<String, String>()

    fun hideToast() {
        _showToast.value = false
    }

    fun fetchSubscriptions() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // getOrNull turns a failed Result into null, so a failed Result and a thrown
                // exception both end in a toast, and the previous list is kept.
                val list = subscriptionService.getSubscriptions().getOrNull()
                if (list != null) {
                    _subscriptions.value = list
                } else {
                    _toastMessage.value = "获取商品失败，请重试"
                    _showToast.value = true
                }
            } catch (e: Exception) {
                _toastMessage.value = "获取商品失败: ${e.message}"
                _showToast.value = true
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun purchase(product: SubscriptionProduct, userId: UUID, activity: Activity) {
        // 已有支付在途则拒绝重复调用
        if (_purchasingProductId.value != null) return
        // Set before the coroutine starts, so a second call after this line returns early at the
        // check above.
        _purchasingProductId.value = product.appStoreId

        viewModelScope.launch {
            try {
                val outTradeNo = subscriptionService.createPrepayOrder(
                    userId,
                    product.appStoreId,
                    "android",
                    product.paidSet,
                ).getOrNull()
                if (outTradeNo == null) {
                    _toastMessage.value = "生成订单失败，请重试"
                    _showToast.value = true
                    // return@launch still runs the finally block, so the purchase lock is
                    // released.
                    return@launch
                }
                pendingOrders[outTradeNo] = product.appStoreId

                val result = subscriptionService.pay(outTradeNo, activity)
                if (!result.success) {
                    _toastMessage.value = result.message ?: "支付失败"
                    _showToast.value = true
                    return@launch
                }

                // 切回 Main 线程再更新订阅列表
                val realProductId = pendingOrders.remove(outTradeNo)
                if (realProductId != null) {
                    withContext(Dispatchers.Main) { markSubscribed(realProductId) }
                }
                _toastMessage.value = "购买成功"
                _showToast.value = true
            } catch (e: Exception) {
                _toastMessage.value = "支付失败: ${e.message}"
                _showToast.value = true
            } finally {
                // Clears the lock on every exit path: success, either early return, or an
                // exception.
                _purchasingProductId.value = null
            }
        }
    }

    private fun markSubscribed(productId: String) {
        // update applies the transform atomically and retries if the list changed meanwhile. For
        // example, [A, B] with productId B becomes [A, B with subscribed=true], and an id not in
        // the list leaves it unchanged.
        _subscriptions.update { list ->
            list.map { product ->
                if (product.appStoreId == productId) {
                    product.copy(subscribed = true)
                } else {
                    product
                }
            }
        }
    }

    fun restorePurchase(userId: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = subscriptionService.restorePurchase(userId).getOrNull()
                // Comparing with true sends both null (a failed Result) and false to the failure
                // toast.
                if (result == true) {
                    _toastMessage.value = "购买已恢复"
                    _showToast.value = true
                } else {
                    _toastMessage.value = "恢复失败"
                    _showToast.value = true
                }
            } catch (e: Exception) {
                _toastMessage.value = "恢复失败: ${e.message}"
                _showToast.value = true
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Unlike hideToast, this also empties the message.
     */
    fun resetToast() {
        _showToast.value = false
        _toastMessage.value = ""
    }
}
