/*
 * Shows a subscription screen that lists products from SubscriptionViewModel and lets the user buy
 * one or restore earlier purchases, with a toast and a loading overlay on top. The view model's
 * flows are collected as Compose state, and a one-time effect asks the view model to fetch the
 * products. The product list and a flag saying whether any product is already subscribed go down
 * to one card per product. Each card also watches the id of the product being purchased. Purchase
 * and restore both run only when the user info from AuthViewModel holds a user_id.
 */
package com.obdezo.ui.common

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obdezo.controller.AuthViewModel
import com.obdezo.controller.SubscriptionProduct
import com.obdezo.controller.SubscriptionViewModel

@Composable
fun SubscriptionView(
    authViewModel: AuthViewModel,
    subscriptionViewModel: SubscriptionViewModel,
    navController: NavController,
) {
    // Each collectAsState subscription makes the screen recompose whenever that flow emits, so
    // spinner, list and toast follow the view model without further wiring.
    val isLoading by subscriptionViewModel.isLoading.collectAsState()
    val products by subscriptionViewModel.subscriptions.collectAsState()
    val showToast by subscriptionViewModel.showToast.collectAsState()
    val toastMessage by subscriptionViewModel.toastMessage.collectAsState()
    val context = LocalContext.current
    // The hosting Activity is taken from the composition's context and handed down to every card,
    // which passes it to purchase.
    val activity = context as Activity

    // 纯视图层只负责调用 ViewModel 方法
    LaunchedEffect(Unit) {
        // With Unit as key the fetch runs once each time the screen enters composition, not on
        // every recomposition; leaving and returning triggers a fresh fetch.
        subscriptionViewModel.fetchSubscriptions()
    }
    // The outer Box lets the toast and the loading layer, declared after the Scaffold, be drawn
    // above it.
    Box(modifier = Modifier.fillMaxSize()) {
        // The restore button in the bottom bar reads userInfo at click time; when there is no user
        // info or no user_id the tap does nothing, otherwise the id is passed as a string.
        Scaffold(
            topBar = {
                Row(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding().background(Color.White),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Text(
                        text = "订阅",
                        fontWeight = FontWeight.Bold,
                        color = Color.Black,
                        textAlign = TextAlign.Center
                    )
                    // The fixed-width spacer balances the back button on the left so that
                    // SpaceBetween keeps the title near the horizontal center.
                    Spacer(modifier = Modifier.width(44.dp))
                }
            },
            bottomBar = {
                TextButton(
                    onClick = { authViewModel.userInfo.value?.user_id?.let { subscriptionViewModel.restorePurchase(it.toString()) } },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
                ) { Text("恢复购买", color = Color(0xFF5CA9EF)) }
            },
            containerColor = Color(0xFFF6F7FB)
        ) { paddingValues ->
            val isActiveSubscriptionExist = products.any { it.subscribed }
            // isActiveSubscriptionExist is true as soon as one product is subscribed; e.g. with
            // products A (subscribed) and B, every card receives true, which disables both buttons
            // and greys out B.
            LazyColumn(
                modifier = Modifier.padding(paddingValues).padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(products) { product ->
                    SubscriptionCard(
                        authViewModel,
                        subscriptionViewModel,
                        product,
                        isActiveSubscriptionExist,
                        activity
                    )
                }
            }

        }
        // 🚨 通知 (ToastView) - 直接往 Box 里一放
        if (showToast) {
            // Dismissing the toast goes through hideToast, so the showToast flow turns false and
            // the toast leaves composition.
            ToastView(toastMessage, showToast) {
                subscriptionViewModel.hideToast()
            }
        }

        // 🚨 加载 (Loading)
        if (isLoading) {
            // Drawn last in the Box, the loading layer covers the Scaffold and the toast while
            // isLoading is true.
            FullScreenLoading()
        }
    }
}

@Composable
fun SubscriptionCard(
    authViewModel: AuthViewModel,
    subscriptionViewModel: SubscriptionViewModel,
    product: SubscriptionProduct,
    alreadySubscribedSomeProduct: Boolean,
    activity: Activity,
) {
    val currentPaymentSet = authViewModel.userInfo.value?.paid_set
    // purchasingProductId is shared by all cards; each card compares it with its own appStoreId.
    val purchasingId by subscriptionViewModel.purchasingProductId.collectAsState()
    // True only on the card whose appStoreId equals the id being purchased; a null id matches no
    // card unless a product has a null appStoreId.
    val isThisProductProcessing = (purchasingId == product.appStoreId)
    val isSubscribed = product.subscribed

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(horizontal = 16.dp)
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(12.dp),
                clip = false,
                spotColor = Color.Black.copy(alpha = 0.12f),
                ambientColor = Color.Black.copy(alpha = 0.08f)
            )
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically


        ) {
            Text(
                text = product.displayName,
                color = Color(0xFF222222),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // The weighted spacer takes the free width, pushing the price to the right edge of the
            // row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = product.displayPrice,
                color = Color(0xFF5CA9EF),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = product.description,
            color = Color(0xFF666666),
            fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 20.dp),
            lineHeight = 22.sp
        )
        // A button is enabled only when no product is subscribed and this product is not being
        // purchased; e.g. with nothing subscribed and A in progress, A is disabled while B stays
        // enabled.
        val isButtonEnabled = !alreadySubscribedSomeProduct && !isThisProductProcessing

        // The purchase is started only when a user_id is present; the product, that id and the
        // Activity all go to the view model.
        Button(
            onClick = {
                authViewModel.userInfo.value?.user_id?.let { uid ->
                    subscriptionViewModel.purchase(product, uid, activity)
                }
            },
            enabled = isButtonEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent, // 透明，背景交给 Box 控制
                disabledContainerColor = Color.Transparent
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Grey marks a card whose button is blocked by another subscribed product; the
            // subscribed card itself and all cards when nothing is subscribed keep the
            // blue-to-pink gradient, including a card that is processing.
            val buttonBrush = if (alreadySubscribedSomeProduct && !isSubscribed) {
                // 其他商品已生效：置灰
                SolidColor(Color(0xFFD3D3D3))
            } else {
                // 渐变背景
                Brush.linearGradient(
                    listOf(Color(0xFF5CA9EF), Color(0xFFFF6FAE))
                )
            }
            // With zero content padding and a transparent container, this Box paints the rounded
            // background right to the button's edges.
            Box(
                modifier = Modifier.fillMaxSize().background(buttonBrush, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The label checks subscribed first, then processing, so a subscribed product
                // shows its active label even while its id is being purchased.
                Text(
                    text = if (product.subscribed) "生效中" else if (isThisProductProcessing) "处理中..." else "立即订阅",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Dims the whole area with 20 % black behind a centered progress indicator.
 */
@Composable
fun FullScreenLoading() {
    // 整个全屏覆盖，背景加个淡雾
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.2f)),
        contentAlignment = Alignment.Center
    ) {
        androidx.compose.material3.CircularProgressIndicator(
            color = Color(0xFF5CA9EF),
            strokeWidth = 3.dp
        )
    }
}
