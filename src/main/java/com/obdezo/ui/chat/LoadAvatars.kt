/*
 * Loads the signed-in user's avatar bitmaps from per-user file names, falling back to a bundled
 * drawable. It writes them into caller-owned state, then passes the user id to the chat model.
 */
package com.obdezo.ui.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obdezo.common.ImageManager
import com.obdezo.controller.ChatViewModel
import com.obdezo.model.User

fun loadAvatars(
    userInfo: State<User?>,
    context: Context,
    model: ChatViewModel,
    aiAvatar: MutableState<android.graphics.Bitmap?>,
    userAvatar: MutableState<android.graphics.Bitmap?>
) {
    // If the user or user_id is null, nothing is loaded and the model is not updated. Images are
    // decoded on the calling thread.
    userInfo.value?.let { user ->
        user.user_id?.let { userId ->
            aiAvatar.value = ImageManager.loadImage(context, "ai_avatar_${userId}.png")
                ?: BitmapFactory.decodeResource(context.resources, com.obdezo.R.drawable.ai_avatar)
            Log.d("Avatar", "aiAvatar = ${aiAvatar.value}")
            userAvatar.value = ImageManager.loadImage(context, "user_avatar_${userId}.png")
                ?: BitmapFactory.decodeResource(context.resources, com.obdezo.R.drawable.ai_avatar)
            // The id is passed as lowercase text, for example "AB12" becomes "ab12".
            model.updateUserIdAfterLogin(userId.toString().lowercase())
        }
    }
}
