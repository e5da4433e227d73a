/*
 * Renders the settings screen: a header with avatar and user name, a settings card, an edit-name
 * dialog, a logout or remove-account confirmation dialog, and a login or register overlay chosen
 * from two view-model flags. Data comes in from the AuthViewModel flows userInfo, needsLogin and
 * needsRegister. Actions go back out through setNeedsLogin, setNeedsRegister and saveName. The
 * avatar is read from and written to internal storage under a file name built from the user id, so
 * it follows user switches. The back button or a rightward drag pops the navigation stack, and the
 * three confirmation flags are shared with SettingsCardContent and the alert button helpers, which
 * set and clear them.
 */
package com.obdezo.ui.common

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.obdezo.R
import com.obdezo.common.ImageManager
import com.obdezo.controller.AuthViewModel

/**
 * The login and register overlay is drawn after the Scaffold in the same composable, so it is
 * painted over the whole settings screen rather than inside it.
 */
@Composable
fun SettingsView(
    authViewModel: AuthViewModel,
    navController: NavController
) {
    // 拖拽手势检测变量
    var totalDrag by remember { mutableStateOf(0f) }

    // userInfo is nullable and every read goes through a safe call, so the screen still composes
    // with no user; the avatar file name then becomes "user_avatar_null.png".
    val userInfo by authViewModel.userInfo.collectAsState()

    val context = LocalContext.current
    var showEditNameDialog by remember { mutableStateOf(false) }
    // newName holds the dialog draft and is reseeded from the current name each time the header is
    // clicked, so text from a cancelled edit does not carry into the next one.
    var newName by remember { mutableStateOf("") }
    // The three alert flags are kept as MutableState holders because ConfirmAlertButton and
    // DismissAlertButton receive the holders themselves and write to them; the delegated variables
    // below read and write the same objects.
    val showAnyAlertState = remember { mutableStateOf(false) }
    val confirmLogoutAlertState = remember { mutableStateOf(false) }
    val confirmRemoveAccountAlertState = remember { mutableStateOf(false) }
    var showAnyAlert by showAnyAlertState
    var confirmLogoutAlert by confirmLogoutAlertState
    var confirmRemoveAccountAlert by confirmRemoveAccountAlertState

    val needsLogin by authViewModel.needsLogin.collectAsState()
    // Login wins when both flags are true: needsLogin = true and needsRegister = true gives
    // "login", and only both false gives "none".
    val needsRegister by authViewModel.needsRegister.collectAsState()
    // 用一个状态变量判断完整流程
    val flowState = if (needsLogin) {
        "login"
    } else if (needsRegister) {
        "register"
    } else {
        "none"
    }


    var selectedUri: Uri? by remember { mutableStateOf<Uri?>(null) }
    // The saved file is read synchronously on first composition, and remember has no key. If
    // nothing is stored, the value starts null and no avatar is drawn until the effect below
    // supplies the default.
    var avatarBitmap by remember { mutableStateOf(
        ImageManager.loadImage(context, "user_avatar_${userInfo?.user_id}.png")
    ) }
    // 初始化逻辑
    LaunchedEffect(userInfo?.user_id) {
        // 当用户切换或首次加载时
        val savedBitmap = ImageManager.loadImage(context, "user_avatar_${userInfo?.user_id}.png")

        // The effect runs again whenever user_id changes, including a change from null to a real
        // id. It replaces the bitmap with that user's stored file, or the bundled default when
        // none exists.
        avatarBitmap = if (savedBitmap != null) {
            savedBitmap // 优先显示本地存的
        } else {
            BitmapFactory.decodeResource(context.resources, R.drawable.ai_avatar) // 默认图兜底
        }
    }


    // 选图回调
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            if (uri != null) {
                selectedUri = uri // 记录 URI 用于 UI 显示

                // 将 URI 转换为 Bitmap
                val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
                // If openInputStream returns null or the data cannot be decoded, bitmap is null,
                // and neither the shown avatar nor the stored file changes.
                if (bitmap != null) {
                    avatarBitmap = bitmap // 更新 UI


                    // The image is saved under the same name the loader reads, so the picked image
                    // is what the effect restores on a later composition or a switch back to this
                    // user.
                    ImageManager.saveImageToInternalStorage(context,bitmap,"user_avatar_${userInfo?.user_id}.png")
                }
            }
        }
    )

    // The top bar is a plain Row rather than a material app bar; statusBarsPadding keeps it below
    // the status bar.
    Scaffold(
        topBar = {
            Row(Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .background(Color.White), // 顶部白色背景
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically ) {
                // 设置界面 返回按钮
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text("设置",color = Color.Black, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // This placeholder gives SpaceBetween a third child, so the title sits between the
                // back button and the right edge instead of being pushed against it.
                Spacer(Modifier.width(44.dp)) // 右侧占位
            }
        },
        containerColor = Color.White
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            // 添加一个向右滑动返回手势
            .pointerInput(Unit) {
                // totalDrag resets at each drag start and sums every horizontal move. Any positive
                // net pops the screen on release: moving 10 right then 7 left leaves +3 and
                // navigates back, while a zero or leftward net does nothing.
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onDragEnd = {
                        if (totalDrag > 0f) {
                            navController.popBackStack()
                        }
                    },
                    onHorizontalDrag = { _, dragAmount -> totalDrag += dragAmount }
                )
            }
            ,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start) {
            // 添加可点击编辑名字的点击区域
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, shape = RoundedCornerShape(8.dp))
                .clickable {
                    // 对于 anonymous 用户，点击时显示登录页面
                    if (userInfo?.anonymous == true) {
                        // Anonymous users get the login overlay instead of the dialog. A null
                        // userInfo fails the check and falls through to the dialog with an empty
                        // name.
                        authViewModel.setNeedsLogin(true)    // 显示登录视图
                    } else {
                        // 对于登录或普通用户，点击时编辑名称
                        showEditNameDialog = true
                        newName = userInfo?.user_name ?: ""
                    }
                }
                .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 头像部分
                Spacer(Modifier.width(12.dp))
                avatarBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .clickable {
                            // 只有点击头像才触发相册
                            launcher.launch("image/*")
                        }
                )
                }
                Spacer(modifier = Modifier.width(20.dp))
                // weight(1f) gives the name column all the width left after the avatar and
                // spacers.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 用户名（为空时显示"点击登录"）
                    val userName = if (!userInfo?.user_name.isNullOrBlank()) userInfo?.user_name!! else "点击登录"
                    // The fallback is used when the name is null, empty or whitespace only, so the
                    // !! is reached only after the name is known to be non-null.
                    Text(userName,
                        color = Color.Black,
                        style = MaterialTheme.typography.titleLarge)

                    // 只在非匿名用户时显示
                    if (userInfo != null && !userInfo!!.anonymous) {
                    // userInfo is checked for null just before, so a null user shows neither the
                    // hint nor a crash.
                    Text(text = "点击编辑",
                            color = Color.Gray,
                            style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
            // The full-width 8dp grey band separates the header from the settings card.
            Spacer(Modifier
                .height(8.dp)
                .fillMaxWidth()
                .background(Color(0xFFF2F2F2)))
            // 设置内容为卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The card receives only setter lambdas for the three alert flags, so it can open
                // the confirmation dialog below but never reads their values.
                SettingsCardContent(
                    authViewModel = authViewModel,
                    navController = navController,
                    showAnyAlert = { showAnyAlert = it },
                    showLogout = { confirmLogoutAlert = it },
                    showRemoveAccount = { confirmRemoveAccountAlert = it }
                )
            }
        }
        // 编辑用户名弹窗
        if (showEditNameDialog) {
            // Save calls saveName only when a user id exists and sends newName exactly as typed,
            // even if blank. The dialog closes in either case.
            AlertDialog(
                onDismissRequest = { showEditNameDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        userInfo?.user_id?.let { authViewModel.saveName(it, newName) } // 保存用户名
                        showEditNameDialog = false
                    }) {
                        Text("保存")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showEditNameDialog = false }) {
                        Text("取消")
                    }
                },
                title = {
                    Text("编辑用户名", color = Color.Black)
                },
                text = {
                    TextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text("新用户名", color = Color.Black,) }
                    )
                },
                containerColor = Color(0xFFF5F5F5)
            )
        }
        // 退出登录/注销账号确认弹窗
        if (showAnyAlert) {
            // The confirm button removes the account or logs out, whichever flag is set. Both
            // buttons clear all three flags, so the next opening starts clean.
            AlertDialog(
                onDismissRequest = { showAnyAlert = false },
                confirmButton = {
                    ConfirmAlertButton(authViewModel, confirmRemoveAccountAlertState, confirmLogoutAlertState, showAnyAlertState)()
                },
                dismissButton = {
                    DismissAlertButton(confirmRemoveAccountAlertState, confirmLogoutAlertState, showAnyAlertState)()
                },
                title = {
                    Text("提示", color = Color.Black)
                },
                text = {
                    when {
                        // When both flags are set, the removal message is shown. When neither is
                        // set, the dialog has no body text.
                        confirmRemoveAccountAlert -> Text("注销后你的所有数据将被删除，确定要注销账号吗？",color = Color.Black)
                        confirmLogoutAlert -> Text("确定要退出登录吗？",color = Color.Black)
                    }
                },
                containerColor = Color(0xFFF5F5F5)
            )
        }
    }

    // 登录/注册界面切换
    AnimatedContent(
        targetState = flowState,
        transitionSpec = {
            // 动画切换逻辑，简洁流畅
            if (initialState == "login" && targetState == "register") {
                // 登录 -> 注册（右进左出）
                slideInHorizontally(initialOffsetX = { fullWidth -> fullWidth }) + fadeIn() togetherWith
                        // Only the change from login to register slides content in from the right;
                        // every other change, including register back to login, uses the reverse
                        // direction.
                        slideOutHorizontally(targetOffsetX = { fullWidth -> -fullWidth }) + fadeOut()
            } else {
                // 默认动画（左进右出）
                slideInHorizontally(initialOffsetX = { fullWidth -> -fullWidth }) + fadeIn() togetherWith
                        // For "none" the content lambda draws nothing, so the outgoing view slides
                        // and fades away. onGoRegister clears the login flag before setting
                        // register because flowState prefers login, and a login flag left true
                        // would keep the login view showing.
                        slideOutHorizontally(targetOffsetX = { fullWidth -> fullWidth }) + fadeOut()
            }
        }
    ) { state ->
        when (state) {
            "login" -> LoginView(
                authViewModel = authViewModel,
                onDismiss = { authViewModel.setNeedsLogin(false) },
                onGoRegister = {
                    authViewModel.setNeedsLogin(false)
                    authViewModel.setNeedsRegister(true)
                }
            )
            "register" -> RegisterView(
                authViewModel = authViewModel,
                onBackToLogin = {
                    authViewModel.setNeedsRegister(false)
                    authViewModel.setNeedsLogin(true)
                }
            )
        }
    }
}
