/*
 * Builds the login screen: a full-screen white box holding a title, two tabs that switch between
 * the password and verification-code login forms, and return and register buttons at the bottom.
 * The selected tab is local remembered state that recolors the tab buttons and drives an
 * AnimatedContent, which slides and fades between PasswordLoginView and PhoneLoginView, both given
 * the same AuthViewModel. Dragging anywhere on the screen calls hideKeyboard. While the view
 * model's showAgreementSheet state is true, an AgreementView is also composed, and its callbacks
 * write consent and sheet flags back to the view model.
 */
package com.obdezo.ui.common

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obdezo.controller.AuthViewModel
import com.obdezo.ui.theme.textHintGray
import com.obdezo.ui.theme.textPurple

@Composable
fun LoginView(
    authViewModel: AuthViewModel,
    onDismiss: () -> Unit,
    onGoRegister: () -> Unit
) {
    // Starts on PASSWORD on each fresh entry into composition and survives recomposition. Tab
    // clicks are the only writers in this code.
    var selectedTab by remember { mutableStateOf(AuthTab.PASSWORD) }

    val offsetX = animateDpAsState(
        targetValue = if (selectedTab == AuthTab.PASSWORD) 0.dp else (-300).dp,
        animationSpec = tween(300, easing = FastOutSlowInEasing)
    )

    val context = LocalContext.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)// 全屏背景
            .pointerInput(Unit) { // 全局手势监听
                // Every drag event calls hideKeyboard with the context read above, ignoring its
                // position and amount. pointerInput keyed on Unit keeps the same detector across
                // recompositions instead of restarting it.
                detectDragGestures { change, dragAmount ->
                    hideKeyboard(context)
                }
            }
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Paired with the weight(1f) spacer further down, this splits leftover vertical space
            // 1:2. For example, 300dp spare puts 100dp above the title and 200dp below the forms,
            // so the content sits above center.
            Spacer(modifier = Modifier.weight(0.5f))
            Text(
                text = "登录",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 40.dp, bottom = 20.dp)
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                LoginTabButton(
                    title = "密码登录",
                    selected = selectedTab == AuthTab.PASSWORD
                ) { selectedTab = AuthTab.PASSWORD }

                LoginTabButton(
                    title = "验证码登录",
                    selected = selectedTab == AuthTab.PHONE
                ) { selectedTab = AuthTab.PHONE }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // IntrinsicSize.Min makes this box take the minimum intrinsic height of the form it
            // holds, rather than stretching.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min) // 自适应高度
            ) {
                // Only a PASSWORD to PHONE change brings the new form in from the right, offset by
                // its full width, while the old one exits left. Every other change, including
                // PHONE to PASSWORD, uses the mirrored slide. Both directions also fade.
                AnimatedContent(
                    targetState = selectedTab,
                    transitionSpec = {
                        if (initialState == AuthTab.PASSWORD && targetState == AuthTab.PHONE) {
                            // 左 → 右
                            (slideInHorizontally(initialOffsetX = { it }) + fadeIn())
                                .togetherWith(slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
                        } else {
                            // 右 → 左
                            (slideInHorizontally(initialOffsetX = { -it }) + fadeIn())
                                .togetherWith(slideOutHorizontally(targetOffsetX = { it }) + fadeOut())
                        }
                    },
                    label = ""
                ) { tab ->
                    when (tab) {
                        AuthTab.PASSWORD -> PasswordLoginView(authViewModel)
                        // Any other AuthTab value renders nothing in this box.
                        AuthTab.PHONE -> PhoneLoginView(authViewModel)
                        else -> {}
                    }
                }
            }

            Spacer(modifier = Modifier.weight(1f))

            // 底部返回
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 40.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Both callbacks are passed straight through, so the caller decides what returning
                // or registering does.
                TextButton(onClick = onDismiss) { Text("返回", color = textHintGray) }
                TextButton(onClick = onGoRegister) { Text("注册", color = textPurple) }
            }
        }
    }
    // Accept records consent, hides the sheet and marks it as shown. Reject hides the sheet and
    // marks it shown, leaving consent untouched.
    val showSheet by authViewModel.showAgreementSheet.collectAsState()
    // Both AgreementView callbacks set the sheet flag to false, and the collected state then
    // removes the sheet on the next recomposition.
    if (showSheet) {
        AgreementView(
            onAgree = {
                authViewModel.agreeToPrivacy(true)
                authViewModel.toggleAgreementSheetShow(false)
                authViewModel.agreementHaveBeenShown(true)
            },
            onDismiss = {
                authViewModel.toggleAgreementSheetShow(false)
                authViewModel.agreementHaveBeenShown(true)
            }
        )
    }
}

/**
 * Shows a tab label: purple and bold when selected, hint gray and normal weight otherwise.
 */
@Composable
fun LoginTabButton(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the 8dp padding is inside the touch area and enlarges the
    // tap target around the text.
    Text(
        text = title,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(8.dp),
        color = if (selected) textPurple else textHintGray,
        fontSize = 16.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}
