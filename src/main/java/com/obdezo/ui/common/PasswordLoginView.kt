/*
 * Renders a phone-number and password login form whose field values, validity flags, agreement
 * flag and toast state all come from AuthViewModel's state flows, with every edit written straight
 * back through its setters. The view keeps only UI state of its own: the three shake flags, the
 * chosen country code and the dropdown's open flag. Pressing the button first checks for empty
 * fields, then for the agreement, raising the matching shake flag and stopping at the first
 * failing stage; only when both pass does it set the view model's scene and call login(). A toast
 * driven by the view model's showToast flag is drawn over the form and hidden again after a fixed
 * delay or from ToastView's own callback.
 */
package com.obdezo.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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

@Composable
fun PasswordLoginView(authViewModel: AuthViewModel){
    val context = LocalContext.current  // 获取当前的 context
    // collectAsState turns each view-model flow into Compose state, so a change to any of these
    // five values recomposes this function.
    val phoneNo by authViewModel.phoneNo.collectAsState()
    val password by authViewModel.password.collectAsState()
    val showToast by authViewModel.showToast.collectAsState()
    val toastMessage by authViewModel.toastMessage.collectAsState()
    val isAgreed by authViewModel.isAgreedToPrivacy.collectAsState()

    // Each shake flag is set by a failed button press and cleared by the shake modifier's
    // callback; clearing it is what lets a later failed press flip it from false to true again and
    // trigger a new shake.
    var phoneShake by remember { mutableStateOf(false) }
    var passwordShake by remember { mutableStateOf(false) }
    var agreementShake by remember { mutableStateOf(false) }
    // Held only in this composable's remembered state, so the choice is lost when the view leaves
    // composition, and nothing shown here passes it to the view model.
    var countryCode  by remember { mutableStateOf("+86") }

    // 主页面
    Box(
        modifier = Modifier.fillMaxSize(), // 确保 Box 填充整个屏幕
        contentAlignment = Alignment.TopStart // 将内容对齐到顶部
    ) {
        // The form stacks from the top: phone row, phone hint, password field, password hint,
        // agreement row, button, then a weighted spacer.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top, // 从顶部开始排列子项
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ){
                // This Box is the anchor the DropdownMenu below positions itself against.
                Box(
                    modifier = Modifier ,
                    contentAlignment = Alignment.TopStart
                ) {
                    // Local to the selector so that opening or closing the menu touches no
                    // view-model state.
                    var expanded by remember { mutableStateOf(false) }
                    // Tapping the code chip only opens the menu; the menu's item and its dismiss
                    // handler are what close it again.
                    Row(
                        modifier = Modifier.background(
                            color = Color(0x11000000),
                            shape = RoundedCornerShape(8.dp) // 添加圆角
                        ).clickable { expanded = true }.padding(12.dp, 15.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ){
                        Text(countryCode)
                        Icon(
                            imageVector = Icons.Default.ArrowDropDown,
                            contentDescription = null,
                        )
                    }

                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // The menu offers a single entry, so picking it can only set countryCode
                        // back to the same value before closing.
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
                                countryCode = "+86"
                                expanded = false
                            }
                        )
                    }
                }

                // Fixed gap between the code chip and the phone field, which takes all remaining
                // row width through weight(1f).
                Spacer(modifier = Modifier.width(10.dp))
                // 密码输入框上方的输入框
                OutlinedTextField(
                    value = phoneNo,
                    onValueChange = { input ->
                        // 只保留数字字符
                        val filteredInput = input.filter { it.isDigit() }
                        // 限制总长度最多为 11 位
                        authViewModel.setPhoneNo(filteredInput.take(11))
                    },
                    modifier = Modifier.weight(1f).let{
                        // The callback resets phoneShake once the shake modifier has handled the
                        // flag.
                        it.shake(phoneShake){
                            phoneShake = false
                        }
                    }.background(
                        color = Color(0x11000000),
                        shape = RoundedCornerShape(8.dp) // 添加圆角
                    ),
                    readOnly = false,
                    placeholder = { Text("请输入手机号") },
                    trailingIcon = {
                        if (phoneNo.isNotEmpty()) {
                            // The clear button appears only while there is text, and it empties
                            // the number through the view model rather than locally.
                            IconButton(
                                onClick = { authViewModel.setPhoneNo("") },
                                content = {
                                    Icon(
                                        imageVector = Icons.Default.Clear,
                                        contentDescription = null
                                    )
                                }
                            )
                        }
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        focusedPlaceholderColor = Color(0xFFBBBBBB),
                        unfocusedPlaceholderColor = Color(0xFFBBBBBB)
                    )
                )
            }

            // isValidPhone is read on each recomposition, such as the one after phoneNo changes,
            // and the hint stays hidden while the field is empty so a blank form shows no error.
            if(!authViewModel.isValidPhone && phoneNo.isNotEmpty()){
                Text(
                    text = "请输入正确的手机号",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = Color(0xFFFFD700),  // 设置文字颜色为黄色
                    fontSize = 12.sp  // 设置文字大小

                )
            }

            // Password edits are passed through unfiltered; any length or character rule is left
            // to isValidPassword.
            TextField(
                value = password ,
                onValueChange ={
                    input -> authViewModel.setPassword(input)
                },
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp).fillMaxWidth().let{
                    // Same reset pattern as the phone field: the callback clears passwordShake so
                    // the next empty-field press can shake it again.
                    it.shake(passwordShake){
                        passwordShake = false
                    }
                }.background(
                    color = Color(0x11000000),
                    shape = RoundedCornerShape(8.dp)
                ),
                readOnly = false,
                placeholder = { Text("请输入密码") },
                trailingIcon = {
                    if (password.isNotEmpty()) {
                        // Clearing the password goes through setPassword(""), which also hides the
                        // hint below because that hint needs a non-empty password.
                        IconButton(
                            onClick = { authViewModel.setPassword("") },
                            content = {
                                Icon(
                                    imageVector = Icons.Default.Clear,
                                    contentDescription = null
                                )
                            }
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color.Transparent, // 聚焦时的边框颜色
                    unfocusedBorderColor = Color.Transparent,
                    focusedPlaceholderColor = Color(0xFFBBBBBB),
                    unfocusedPlaceholderColor = Color(0xFFBBBBBB)

                )

            )

            // Shown only when a non-empty password fails isValidPassword, so an empty field never
            // displays this hint.
            if(!authViewModel.isValidPassword && password.isNotEmpty()){
                Text(
                    text = "请输入数字和字母，6～20位",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = Color(0xFFFFD700),  // 设置文字颜色为黄色
                    fontSize = 12.sp  // 设置文字大小

                )
            }

            Row(
                modifier = Modifier.let{
                    // The whole agreement row shakes when the button is pressed with both fields
                    // filled but the agreement not accepted.
                    it.shake(agreementShake){
                        agreementShake = false
                    }
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ){
                // The radio button toggles the agreement by sending the negation of the current
                // collected value, so each tap flips it.
                RadioButton(
                    selected = isAgreed,
                    onClick = { authViewModel.agreeToPrivacy(!isAgreed) },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = btnPurple,
                        unselectedColor = Color.Gray
                    )
                )
                // Tapping the text opens the agreement sheet through the view model; it does not
                // change isAgreed.
                Text(
                    text = "同意用户协议和隐私政策",
                    modifier = Modifier.clickable{authViewModel.toggleAgreementSheetShow(true)},
                    color = textPurpleBlue
                )
            }

            // The button is never disabled; when the agreement is missing only its content color
            // changes, so presses still reach these checks.
            Button(
                onClick = {
                    var noInput = false
                    if(phoneNo.isEmpty()){
                        // Both empty checks run before returning so that, for example, with both
                        // fields empty both of them shake on one press, while an empty phone with
                        // a filled password shakes only the phone field.
                        noInput = true
                        phoneShake = true
                    }
                    if(password.isEmpty()){
                        noInput = true
                        passwordShake = true
                    }
                    if(noInput){
                        // An empty field ends the press before the agreement is checked, so the
                        // agreement row shakes only once both fields hold text.
                        return@Button
                    }

                    if(!isAgreed){
                        // Reached only with both fields filled; the row shakes and login is not
                        // attempted.
                        agreementShake = true
                        return@Button
                    }

                    //To Login
                    authViewModel.scene = "loginWithPsw"
                    authViewModel.login()

                },
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp).fillMaxWidth().height(52.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = btnPurple, // 背景色
                    contentColor = if (!isAgreed) Color.LightGray else Color.White // 按钮内容颜色
                ),
                content = { Text("登录") }
            )

            // The weighted spacer takes up the remaining height, keeping the form fixed at the top
            // of the screen.
            Spacer(modifier = Modifier.weight(1f))

        }

        // The toast sits inside the outer Box after the Column, so it is drawn on top of the form.
        if (showToast) {
            // Keyed on Unit, the effect starts when this branch enters composition and is
            // cancelled if showToast turns false first, so each new toast gets a fresh timer.
            LaunchedEffect(Unit) { // 使用 LaunchedEffect 进行定时隐藏
                // After 2000 ms the view model's toast is hidden, which removes this branch and
                // its effect.
                delay(2000) // 显示 2000 毫秒
                authViewModel.hideToast()
            }
            // ToastView's callback hides the toast through the same hideToast() call that the
            // timer uses.
            ToastView(message = toastMessage, isVisible = true){
                authViewModel.hideToast()
            }
        }
    }
}
