/*
 * Builds the phone-number registration screen in Compose, reading every field value, flag and
 * countdown from AuthViewModel's state flows and writing user input back through its setters.
 * Local state holds only what the screen itself owns: the shake flags for each input and the
 * country-code dropdown. Validation happens in the click handlers: empty fields or a missing
 * privacy agreement shake the matching element instead of calling the view model. Requests for a
 * verification code and for registration go to the view model only after `scene` is set to
 * "register". The toast and the agreement sheet are overlays drawn on top of the form.
 */
package com.obdezo.ui.common

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdezo.controller.AuthViewModel
import com.obdezo.ui.theme.textPurpleBlue
import com.obdezo.ui.theme.btnPurple
import kotlinx.coroutines.delay

@Composable
fun RegisterView(
    authViewModel: AuthViewModel,
    onBackToLogin: () -> Unit
) {
    // Each collectAsState turns a view-model flow into Compose state, so any change emitted there
    // recomposes this screen; the screen never keeps its own copy of these values.
    val phoneNo by authViewModel.phoneNo.collectAsState()
    val password by authViewModel.password.collectAsState()
    val validateCode by authViewModel.validateCode.collectAsState()
    val showToast by authViewModel.showToast.collectAsState()
    val toastMessage by authViewModel.toastMessage.collectAsState()
    val agreedToPrivacy by authViewModel.isAgreedToPrivacy.collectAsState()
    val countdown by authViewModel.countdownForRegister.collectAsState()
    val isShowAgreeWindow by authViewModel.showAgreementSheet.collectAsState()
    val isAlreadyShowedAgreeWindow by authViewModel.agreementSheetShowed.collectAsState()

    // Each flag is set to true to start a shake and is set back to false by that shake's
    // onShakeComplete. Because the flag returns to false, the next true is a new key for the
    // LaunchedEffect inside shake, so a later failed attempt shakes the field again.
    var triggerShakePhoneNo by remember { mutableStateOf(false) }
    var triggerShakePassword by remember { mutableStateOf(false) }
    var triggerShakeValidateCode by remember { mutableStateOf(false) }
    var triggerShakeAgreeToPrivacy by remember { mutableStateOf(false) }

    // The dropdown offers one option, so this stays "+86" unless more DropdownMenuItems are added.
    var selectedCountryCode by remember { mutableStateOf("+86") }

    // The agreement sheet stays hidden only once it has been shown and is not requested again
    val displayAgreementWindow =
        if (!isShowAgreeWindow && isAlreadyShowedAgreeWindow) false else true

    // The context is captured for hideKeyboard, which casts it to Activity.
    val context = LocalContext.current

    // Borders are transparent, so the visible field is the grey rounded background each TextField
    // gets through its modifier.
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Color.Transparent,
        unfocusedBorderColor = Color.Transparent,
        focusedPlaceholderColor = Color(0xFFBBBBBB),
        unfocusedPlaceholderColor = Color(0xFFBBBBBB),
    )
    val textFieldShape = RoundedCornerShape(8.dp)

    // pointerInput is keyed on Unit, so the drag detector is installed once and keeps the context
    // captured on first composition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) {
                // Dragging anywhere on the screen dismisses the soft keyboard
                detectDragGestures(
                    onDrag = { _, _ -> hideKeyboard(context) }
                )
            },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With the bottom Spacer at weight 1f, the free vertical space splits one third above
            // the title and two thirds below the back link.
            Spacer(modifier = Modifier.weight(0.5f))
            Text(
                text = "注册",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(20.dp))

            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Holds whether the country-code menu is open; tapping the code opens it, and
                // picking an item or dismissing closes it.
                var expanded by remember { mutableStateOf(false) }
                Box {
                    Row(
                        modifier = Modifier
                            .background(
                                Color(0x11000000),
                                RoundedCornerShape(
                                    8.dp
                                )
                            )
                            .clickable { expanded = true }
                            .padding(horizontal = 12.dp, vertical = 15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = selectedCountryCode)
                        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                    }

                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "+86（中国大陆）"
                                )
                            },
                            onClick = {
                                selectedCountryCode = "+86"
                                expanded = false
                            }
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // Input is cleaned before it reaches the view model: non-digits are dropped, then
                // the result is cut to 11 characters. For example, pasting "138-0013-8000-99"
                // becomes "1380013800099" and then "13800138000".
                TextField(
                    value = phoneNo,
                    onValueChange = {
                        authViewModel.setPhoneNo(
                            it.filter { it.isDigit() }.take(11)
                        )
                    },
                    modifier =
                        Modifier
                            .weight(1f)
                            .shake(
                                triggerShakePhoneNo,
                                onShakeComplete = {
                                    triggerShakePhoneNo = false
                                }
                            )
                            .background(
                                Color(0x11000000),
                                shape = textFieldShape
                            ),
                    placeholder = {
                        Text("请输入手机号", fontWeight = FontWeight.Bold)
                    },
                    trailingIcon = {
                        if (phoneNo.isNotEmpty()) {
                            // Clearing sets the phone number to an empty string, which also hides
                            // this icon and the format hint below.
                            IconButton(onClick = { authViewModel.setPhoneNo("") }) {
                                Icon(Icons.Outlined.Cancel, contentDescription = "Clear")
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = textFieldColors
                )
            }
            // The hint appears only for a non-empty number that isValidPhone rejects, so an empty
            // field shows no error.
            if (!authViewModel.isValidPhone && phoneNo.isNotEmpty()) {
                Text(
                    text = "请输入正确的手机号",
                    color = Color(0xFFFFD700),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            // Password input goes to the view model unfiltered; format checking is left to
            // isValidPassword.
            TextField(
                value = password,
                onValueChange = { authViewModel.setPassword(it) },
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .fillMaxWidth()
                    .shake(
                        triggerShakePassword,
                        onShakeComplete = {
                            triggerShakePassword = false
                        }
                    )
                    .background(
                        Color(0x11000000),
                        shape = textFieldShape
                    ),
                placeholder = {
                    Text("请输入密码", fontWeight = FontWeight.Bold)
                },
                trailingIcon = {
                    if (password.isNotEmpty()) {
                        IconButton(onClick = { authViewModel.setPassword("") }) {
                            Icon(Icons.Outlined.Cancel, contentDescription = "Clear")
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = textFieldColors
            )
            // This hint works like the phone hint: it shows only when the password is non-empty
            // and isValidPassword is false.
            if (!authViewModel.isValidPassword && password.isNotEmpty()) {
                Text(
                    text = "请输入数字和字母，6～20位",
                    color = Color(0xFFFFD700),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The code field uses the same filter as the phone field, but it keeps 6 digits:
                // "12a34567" becomes "123456".
                TextField(
                    value = validateCode,
                    onValueChange = {
                        authViewModel.setValidateCode(
                            it.filter { it.isDigit() }.take(6)
                        )
                    },
                    modifier =
                        Modifier
                            .weight(1f)
                            .shake(
                                triggerShakeValidateCode,
                                onShakeComplete = {
                                    triggerShakeValidateCode = false
                                }
                            )
                            .background(
                                Color(0x11000000),
                                shape = textFieldShape
                            ),
                    placeholder = {
                        Text("请输入验证码", fontWeight = FontWeight.Bold)
                    },
                    trailingIcon = {
                        if (validateCode.isNotEmpty()) {
                            IconButton(onClick = { authViewModel.setValidateCode("") }) {
                                Icon(Icons.Outlined.Cancel, contentDescription = "Clear")
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = textFieldColors
                )
                Spacer(modifier = Modifier.width(10.dp))
                // This flag is collected here, inside the Row, and is used only to enable the send
                // button.
                val isValidateCodeSended by authViewModel.isValidateCodeSentForRegister
                    .collectAsState()
                // The button needs only a non-empty phone number, not a valid one, and it stays
                // disabled while the view model reports a code already sent. Without the agreement
                // ticked, a tap shakes the agreement row and sends nothing.
                Button(
                    onClick = {
                        if (agreedToPrivacy) {
                            authViewModel.scene = "register"
                            authViewModel.sendVerificationCode()
                        } else triggerShakeAgreeToPrivacy = true
                    },
                    modifier = Modifier
                        .height(56.dp),
                    enabled = !isValidateCodeSended && phoneNo.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = btnPurple,
                        contentColor = Color.White,
                        disabledContainerColor = btnPurple,
                        disabledContentColor = Color.LightGray
                    )
                ) {
                    // While the countdown is positive, the label is the resend text with the
                    // remaining count appended, for example 42 gives the resend text followed by
                    // "42". At zero it shows the get-code text.
                    Text(text = if (countdown > 0) "重新发送$countdown" else "获取验证码")
                }
            }
            // The shake sits on the whole Row, so the radio button and the agreement text move
            // together.
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .shake(
                        triggerShakeAgreeToPrivacy,
                        onShakeComplete = {
                            triggerShakeAgreeToPrivacy = false
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping flips the current agreement value through the view model, so a second
                // tap removes the tick again.
                RadioButton(
                    selected = agreedToPrivacy,
                    onClick = { authViewModel.agreeToPrivacy(!agreedToPrivacy) },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = btnPurple,
                        unselectedColor = Color.Gray
                    )
                )
                // Tapping the text does not change the agreement. It only asks the view model to
                // show the sheet, which displayAgreementWindow then picks up.
                Text(
                    text = "同意用户协议和隐私政策",
                    color = textPurpleBlue,
                    modifier = Modifier.clickable {
                        authViewModel.toggleAgreementSheetShow(true)
                    }
                )
            }
            // Every empty field is shaken in the same tap, so the user sees all missing inputs
            // together. The agreement is checked only when none of the three fields is empty, so a
            // tap with an empty field and no agreement shakes only the field.
            Button(
                onClick = {
                    var existEmpty = false
                    if (phoneNo.isEmpty()) {
                        triggerShakePhoneNo = true
                        existEmpty = true
                    }
                    if (password.isEmpty()) {
                        triggerShakePassword = true
                        existEmpty = true
                    }
                    if (validateCode.isEmpty()) {
                        triggerShakeValidateCode = true
                        existEmpty = true
                    }
                    if (!existEmpty) {
                        // register() runs only when all three fields are non-empty and the
                        // agreement is ticked; otherwise the agreement row shakes.
                        if (agreedToPrivacy) {
                            authViewModel.scene = "register"
                            authViewModel.register()
                        } else triggerShakeAgreeToPrivacy = true
                    }
                },
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !authViewModel.registering.collectAsState().value,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = btnPurple,
                    contentColor = if (agreedToPrivacy) Color.White else Color.LightGray
                ),
            ) {
                Text(text = "同意协议并注册", fontSize = 16.sp)
            }
            // This weighted spacer pushes the back-to-login link to the bottom edge, above its
            // 30dp padding.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "返回登录",
                modifier = Modifier
                    .padding(bottom = 30.dp)
                    .clickable { onBackToLogin() },
                color = textPurpleBlue
            )
        }
        // The toast is composed only while showToast is true. Hiding it removes the LaunchedEffect
        // below, so the next toast starts a new 2-second timer.
        if (showToast) {
            // Keyed on Unit, this effect runs once per appearance of the toast and hides it 2000
            // ms later, unless the toast was already hidden.
            LaunchedEffect(Unit) {
                delay(2000)
                authViewModel.hideToast()
            }
            // Tapping the toast hides it before the timer ends; the timer's later hideToast call
            // is cancelled because the effect leaves composition.
            ToastView(toastMessage, true) {
                authViewModel.hideToast()
            }
        }
        // onDismiss records that the sheet was shown and clears the request, so a dismiss after the
        // link reopened the sheet hides it too. onAgree also ticks the agreement.
        if (displayAgreementWindow) {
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
}


/**
 * Hides the soft keyboard of the view that currently has focus. If no view has focus, currentFocus
 * is null and nothing happens.
 */
fun hideKeyboard(context: Context) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The cast works only when the context passed in is an Activity, as LocalContext gives in this
    // screen.
    val activity = context as Activity
    // hideSoftInputFromWindow needs the focused view's window token; flag 0 requests no special
    // hide behaviour.
    activity.currentFocus?.let {
        imm.hideSoftInputFromWindow(it.windowToken, 0)
    }
}

/**
 * Adds a horizontal shake to any element, started by shakeTrigger. The caller must reset its
 * trigger, usually in onShakeComplete, before it can shake the element again.
 */
fun Modifier.shake(
    shakeTrigger: Boolean,
    onShakeComplete: (() -> Unit)? = null
): Modifier = composed {
    // The Animatable is remembered for each element using the modifier, so separate fields shake
    // separately. Its value is the offset in dp.
    val shakeOffset = remember { Animatable(0f) }

    // Runs the horizontal shake whenever the trigger turns on, then reports completion
    LaunchedEffect(shakeTrigger) {
        // When the key turns false, the effect restarts but does nothing, which makes the reset
        // after a shake silent.
        if (shakeTrigger) {
            // Three right-left swings of ±10 at 50 ms each take 300 ms. The final return to 0 adds
            // 50 ms, for 350 ms in total.
            repeat(3) {
                shakeOffset.animateTo(10f, tween(50))
                shakeOffset.animateTo(-10f, tween(50))
            }
            // Settling at 0 puts the element back at its normal position before completion is
            // reported.
            shakeOffset.animateTo(0f, tween(50))
            // The callback runs only after a shake has finished. If the key changes mid-shake, the
            // effect is cancelled and the callback is not called.
            onShakeComplete?.invoke()
        }
    }

    // Reading shakeOffset.value here makes the modifier recompose on each animation frame. Fields
    // apply shake before background, so their grey background moves with them.
    this.offset(x = shakeOffset.value.dp)
}
