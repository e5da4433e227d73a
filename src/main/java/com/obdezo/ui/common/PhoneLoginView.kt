/*
 * Renders a phone-number and verification-code login form driven by AuthViewModel state. Each
 * field's value is collected from the view model and written back through its setters after
 * filtering, so the entered values live in the view model rather than in local state. Three local
 * shake flags give feedback: a click sets one to true, the shake modifier animates it, and its
 * onShakeComplete callback resets it to false. The send-code and login actions both assign scene
 * before calling into the view model. Both are held back by a shake on the agreement row until
 * privacy agreement is given.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdezo.controller.AuthViewModel
import com.obdezo.ui.theme.btnPurple
import com.obdezo.ui.theme.textPurpleBlue
import kotlinx.coroutines.delay

/**
 * 手机号登录界面组件
 * 用于处理手机号验证码登录功能
 */
@Composable
fun PhoneLoginView(authViewModel: AuthViewModel) {
    // 获取上下文
    val context = LocalContext.current
    
    // 从ViewModel中收集所需的状态
    val phoneNo by authViewModel.phoneNo.collectAsState()
    // validateCode and the other collected values here recompose this view whenever the matching
    // view-model state emits a new value.
    val validateCode by authViewModel.validateCode.collectAsState()
    val showToast by authViewModel.showToast.collectAsState()
    val toastMessage by authViewModel.toastMessage.collectAsState()
    val isAgreedToPrivacy by authViewModel.isAgreedToPrivacy.collectAsState()
    // countdownForLogin drives only the send button's label below; the button's enabled state
    // comes from a separate flag.
    val countdownForLogin by authViewModel.countdownForLogin.collectAsState()
    
    // 处理震动动画状态
    var isPhoneNoShake by remember { mutableStateOf(false) }
    // Each shake flag is local to this composable. Setting it to true starts the shake on one
    // element, and that element's onShakeComplete clears it, so the same error can shake again on
    // the next click.
    var isVerificationShake by remember { mutableStateOf(false) }
    var isAgreementShake by remember { mutableStateOf(false) }
    
    // 国家代码
    var selectedCountryCode by remember { mutableStateOf("+86") }
    
    // The outer Box lets the toast draw on top of the form instead of taking a place in the
    // column's flow.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 手机号输入行
            Row(
                modifier = Modifier.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 国家代码选择
                Box {
                    // expanded is remembered inside this Box, so it belongs to the country-code
                    // selector alone and returns to closed whenever the menu is dismissed or an
                    // item is picked.
                    var expanded by remember { mutableStateOf(false) }
                    
                    Row(
                        modifier = Modifier
                            .background(
                                color = Color(0x11000000),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable { expanded = true }
                            .padding(horizontal = 12.dp, vertical = 15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The code shown is kept in this composable's remembered state and is only
                        // displayed; nothing in this view hands it to authViewModel.
                        Text(selectedCountryCode)
                        Icon(
                            imageVector = Icons.Default.ArrowDropDown,
                            contentDescription = null
                        )
                    }
                    
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // The menu holds a single entry, so picking it always sets the code back
                        // to +86.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "+86",
                                    style = TextStyle(
                                        fontWeight = FontWeight.Black, // 字体加粗
                                        fontSize = 16.sp // 设置字体大小
                                    )
                                )
                            },
                            onClick = {
                                selectedCountryCode = "+86"
                                expanded = false
                            }
                        )
                    }
                }
                
                // 手机号输入框
                Spacer(modifier = Modifier.width(10.dp))
                // Input is cleaned before it reaches the view model: non-digits are dropped, then
                // at most 11 characters are kept. Pasting 138-0013-8000 9 gives the digits
                // 138001380009, and take(11) cuts that to 13800138000.
                TextField(
                    value = phoneNo,
                    onValueChange = { newValue ->
                        // 只保留数字
                        val filtered = newValue.filter { it.isDigit() }.take(11)
                        authViewModel.setPhoneNo(filtered)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .shake(isPhoneNoShake, onShakeComplete = { isPhoneNoShake = false })
                        .background(
                            color = Color(0x11000000),
                            shape = RoundedCornerShape(8.dp)
                        ),
                    placeholder = { Text("请输入手机号") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        focusedPlaceholderColor = Color(0xFFBBBBBB),
                        unfocusedPlaceholderColor = Color(0xFFBBBBBB)
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailingIcon = {
                        if (phoneNo.isNotEmpty()) {
                            // The clear button appears only while the field holds text. It empties
                            // the field through the setter, which also hides the error hint below
                            // because that hint needs a non-empty phone.
                            IconButton(onClick = { authViewModel.setPhoneNo("") }) {
                                Icon(
                                    imageVector = Icons.Default.Clear,
                                    contentDescription = null
                                )
                            }
                        }
                    }
                )
            }
            
            // 手机号错误提示
            if (!authViewModel.isValidPhone && phoneNo.isNotEmpty()) {
                // Shown only when the view model reports an invalid phone and the field is
                // non-empty, so an empty field never shows this hint; an empty phone is instead
                // caught by the login button's check.
                Text(
                    "请输入正确的手机号",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = Color(0xFFFFD700),
                    fontSize = 12.sp
                )
            }
            
            // 验证码输入行
            Row(
                modifier = Modifier.padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 验证码输入框
                TextField(
                    value = validateCode,
                    onValueChange = { newValue ->
                        // 只保留数字
                        val filtered = newValue.filter { it.isDigit() }.take(6)
                        authViewModel.setValidateCode(filtered)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .shake(isVerificationShake, onShakeComplete = { isVerificationShake = false })
                        .background(
                            color = Color(0x11000000),
                            shape = RoundedCornerShape(8.dp)
                        ),
                    placeholder = { Text("请输入验证码") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        focusedPlaceholderColor = Color(0xFFBBBBBB),
                        unfocusedPlaceholderColor = Color(0xFFBBBBBB)
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailingIcon = {
                        if (validateCode.isNotEmpty()) {
                            // The code field above is filtered like the phone number but capped at
                            // six digits, so pasting 12 34 567 keeps 123456; this button empties
                            // it through setValidateCode.
                            IconButton(onClick = { authViewModel.setValidateCode("") }) {
                                Icon(
                                    imageVector = Icons.Default.Clear,
                                    contentDescription = null
                                )
                            }
                        }
                    }
                )
                
                // 发送验证码按钮
                Spacer(modifier = Modifier.width(10.dp))
                // The button is enabled while isValidateCodeSentForLogin is false and the phone
                // field has at least one digit; the phone's format is not checked here. When
                // disabled it keeps the purple background, and only the text turns light grey.
                Button(
                    onClick = {
                        if (isAgreedToPrivacy) {
                            // scene is assigned first so that it already holds loginWithVcode when
                            // sendVerificationCode runs; the login button sets the same value
                            // before login().
                            authViewModel.scene = "loginWithVcode"
                            authViewModel.sendVerificationCode()
                        } else {
                            // Without agreement nothing is sent, and the agreement row shakes
                            // instead.
                            isAgreementShake = true
                        }
                    },
                    modifier = Modifier.height(56.dp),
                    enabled = !authViewModel.isValidateCodeSentForLogin.collectAsState().value && phoneNo.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = btnPurple,
                        contentColor = Color.White,
                        disabledContainerColor = btnPurple,
                        disabledContentColor = Color.LightGray
                    )
                ) {
                    // A positive countdown shows the resend label with the number appended, so 42
                    // gives 重新发送42; zero or below falls back to the get-code label.
                    Text(if (countdownForLogin > 0) "重新发送${countdownForLogin}" else "获取验证码")
                }
            }
            
            // 用户协议
            Row(
                modifier = Modifier.shake(isAgreementShake, onShakeComplete = { isAgreementShake = false }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A click passes the negation of the current collected value, so a selected button
                // becomes unselected on the next tap, unlike a standard radio button.
                RadioButton(
                    selected = isAgreedToPrivacy,
                    onClick = { authViewModel.agreeToPrivacy(!isAgreedToPrivacy) },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = btnPurple,
                        unselectedColor = Color.Gray
                    )
                )
                // Tapping the text does not change agreement. It only asks the view model to show
                // the agreement sheet composed at the end of this function.
                Text(
                    "同意用户协议和隐私政策",
                    modifier = Modifier.clickable { authViewModel.toggleAgreementSheetShow(true) },
                    color = textPurpleBlue
                )
            }
            
            // 登录按钮
            Button(
                onClick = {
                    var hasError = false
                    
                    if (phoneNo.isEmpty()) {
                        // Both empty checks run independently, so an empty phone and an empty code
                        // shake at the same time instead of stopping at the first error.
                        isPhoneNoShake = true
                        hasError = true
                    }
                    
                    if (validateCode.isEmpty()) {
                        isVerificationShake = true
                        hasError = true
                    }

                    if (!hasError) {
                        // Agreement is checked only after both fields are non-empty. For example,
                        // with a phone entered, an empty code and no agreement, only the code
                        // field shakes, and the agreement row stays still until a code is typed.
                        if (isAgreedToPrivacy) {
                            authViewModel.scene = "loginWithVcode"
                            // Only emptiness is checked before login(); this click handler does
                            // not enforce phone format or code length.
                            authViewModel.login()
                        } else {
                            isAgreementShake = true
                        }
                    }
                },
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .fillMaxWidth()
                    .height(52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = btnPurple,
                    contentColor = if (isAgreedToPrivacy) Color.White else Color.LightGray
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The button stays clickable without agreement. Only its text colour turns light
                // grey as a hint, and a click then shakes the agreement row.
                Text("登录")
            }
            
            // The weighted spacer takes the leftover height, which pushes the form to the top of
            // the column.
            Spacer(modifier = Modifier.weight(1f))
        }
        
        // Toast提示
        if (showToast) {
            // Keyed on Unit, the timer starts when the toast block enters composition and is
            // cancelled if showToast turns false first. A new message arriving while the toast is
            // still showing does not restart it.
            LaunchedEffect(Unit) {
                delay(2000)
                // After 2000 ms the toast is hidden through the view model. ToastView's onDismiss
                // makes the same call, so either path ends the toast.
                authViewModel.hideToast()
            }
            
            // isVisible is fixed to true because the surrounding showToast check already decides
            // whether the toast is shown.
            ToastView(
                message = toastMessage,
                isVisible = true,
                onDismiss = { authViewModel.hideToast() }
            )
        }
    }
    
    // 用户协议弹窗
    if (authViewModel.showAgreementSheet.collectAsState().value) {
        // Agreeing from the sheet also ticks the radio button, closes the sheet and records that
        // it was shown. Dismissing closes the sheet and records that it was shown.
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
