/*
 * Sets up app-wide state at process start and links a WebSocket connection to whether the app is
 * in the foreground. Registering with ProcessLifecycleOwner makes onStart and onStop run when the
 * whole app, not one Activity, enters or leaves the foreground. onStart picks and stores a user
 * ID, then connects, while onStop disconnects, and both record the foreground flag.
 */
package com.obdezo

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.obdezo.common.UserDefaults
import com.obdezo.model.User
import com.obdezo.service.SensitiveWordCheck
import com.obdezo.service.WebSocketService
import com.google.gson.Gson
import java.util.UUID

class MyApplication : Application(), DefaultLifecycleObserver {

    companion object {
        //创建一个敏感词检测对象
        lateinit var sensitiveWordCheck: SensitiveWordCheck
            /**
             * Only this class can assign the checker, and because it is lateinit, reading it
             * before onCreate runs throws.
             */
            private set
    }

    override fun onCreate() {
        // super<Application> picks Application's onCreate, because DefaultLifecycleObserver also
        // declares an onCreate.
        super<Application>.onCreate()

        UserDefaults.init(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        sensitiveWordCheck = SensitiveWordCheck()

        // 敏感词
        val sensitiveWordList = listOf(
            "色情", "涉黄", "黄色", "黄文", "黄图", "黄漫", "成人视频", "成人内容", "A片", "AV", "AV片", "裸",
            "裸体", "裸聊", "裸照", "全裸",
            "性交", "做爱", "作爱", "性器", "睡你", "睡我", "后穴", "小穴", "性欲", "性冲动", "性刺激", "性暗示", "性服务",
            "阴茎", "阴道", "阴唇", "阴蒂", "龟头", "鸡巴", "鸡鸡", "JB", "屌", "大屌", "小屌", "逼", "骚逼",
            "肉棒", "肉棍", "精液",
            "乳房", "乳头", "奶子", "摸胸", "摸奶",
            "口交", "口活", "舔逼", "舔屌",
            "插入", "抽插", "狠狠干", "射精", "内射", "外射",
            "高潮", "潮喷", "呻吟", "叫床", "浪叫",
            "骚", "发骚",
            "性虐", "SM", "捆绑", "调教", "女仆", "男仆", "主奴", "小母狗", "小骚货", "小浪货", "骚货", "婊子", "妓女",
            "鸡", "卖淫", "援交", "出台", "陪睡", "湿了", "好硬", "欲火"
        )

        sensitiveWordCheck.addWords(sensitiveWordList)
    }

    override fun onStart(owner: LifecycleOwner) {
        // App 进入前台，建立连接

        // 优先使用已登录用户的 ID，其次使用保存的匿名 ID，都没有则生成新的
        val userId : UUID = try {
            val gson = Gson()

            val userJson = UserDefaults.getString("UserInfo")
            var user : User? = null
            if (userJson != null) {
                try {
                    user = gson.fromJson(userJson, User::class.java)
                } catch(ignored : Exception) {}
            }

            user?.user_id ?: run {
                val anonymousUserJson = UserDefaults.getString("anonymous_userId")
                var anonymousUserId: UUID? = null
                if (anonymousUserJson != null) {
                    try { anonymousUserId = Gson().fromJson(anonymousUserJson, UUID::class.java) } catch(ignored: Exception) {}
                }
                anonymousUserId ?: UUID.randomUUID()
            }
        } catch (e: Throwable) {
            UUID.randomUUID()
        }

        // The chosen ID is saved as anonymous_userId even when it came from the logged-in user, so
        // later starts without a saved user reuse it.
        UserDefaults.putObject("anonymous_userId", userId)

        WebSocketService.instance.connect(userId.toString(), false)
        UserDefaults.putBoolean("isAppForeground", true)
    }

    override fun onStop(owner: LifecycleOwner) {
        // App 进入后台，断开连接
        WebSocketService.instance.disconnect()
        UserDefaults.putBoolean("isAppForeground", false)
    }

}
