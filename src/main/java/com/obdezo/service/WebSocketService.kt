/*
 * Singleton that keeps one OkHttp WebSocket to Constants.API.chatUrl for a user id. Outgoing chat
 * and story messages are JSON tagged with msgType. Incoming frames decode as Message or
 * StoryMessage depending on SelectedStoryHolder.storyId. connect marks the socket connected as
 * soon as it is requested, and the listener clears that flag on failure or close. A failure
 * schedules a delayed reconnect if the app is in the foreground, and sendMessage reconnects on
 * demand using the stored userId.
 */
package com.obdezo.service

import android.util.Log
import com.obdezo.common.Constants
import com.obdezo.common.UserDefaults
import com.obdezo.model.Message
import com.obdezo.model.StoryMessage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketService private constructor() {

  companion object {
    private const val TAG = "WebSocketService"
    /**
     * Built lazily on first access; the private constructor makes this the only instance.
     */
    val instance by lazy { WebSocketService() }
  }

  private var webSocket: WebSocket? = null
  /**
   * Set true when the socket is requested, before onOpen confirms the handshake; cleared by
   * disconnect, onFailure and onClosed.
   */
  var isConnected = false
  /**
   * Not cleared by disconnect, so sendMessage and reconnect can still reuse the last id.
   */
  private var userId: String? = null
  /**
   * Kept so a later failure can cancel a delayed reconnect that is still pending.
   */
  private var reconnectJob: Job? = null

  /**
   * Lets decoding succeed when frames carry fields the model classes don't declare.
   */
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * If a ping every 15 seconds goes unanswered, the socket fails and onFailure runs.
   */
  private val client = OkHttpClient.Builder()
    .pingInterval(15, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  // Callback接口
  var onChatMessageReceived: ((Message) -> Unit)? = null
  var onStoryMessageReceived: ((StoryMessage) -> Unit)? = null

  // -------------------------
  // Connect
  // -------------------------
  fun connect(newUserId: String, changeUserId: Boolean) {
    // For example, connect("42", false) while already connected as "42" returns here; changeUserId
    // true always proceeds.
    if (!changeUserId && isConnected && newUserId == userId) {
      Log.i(TAG, "相同 userId，不重连")
      return
    }
    if (changeUserId) disconnect()
    userId = newUserId

    val request = Request.Builder()
      .url(Constants.API.chatUrl)
      .addHeader("X-User-Id", newUserId)
      .addHeader("App-Version", Constants.API.appVersion)
      .build()

    // Opening is asynchronous; the handshake outcome arrives at socketListener.
    webSocket = client.newWebSocket(request, socketListener)
    isConnected = true
    Log.i(TAG, "$newUserId")
  }

  // -------------------------
  // SendChatMessage
  // -------------------------
  fun sendChatMessage(msg: Message, onComplete: () -> Unit = {}) {
    // The encoded object's opening brace is dropped so its fields continue the prefixed object
    sendMessage("{\"msgType\":\"1\", " + json.encodeToString(msg).trimStart('{'), onComplete)
  }

  // -------------------------
  // SendStoryMessage
  // -------------------------
  fun sendStoryMessage(msg: StoryMessage, onComplete: () -> Unit = {}) {
    // Encoding to {"a":1} produces {"msgType":"2", "a":1}.
    sendMessage("{\"msgType\":\"2\", " + json.encodeToString(msg).trimStart('{'), onComplete)
  }

  // -------------------------
  // Send message
  // -------------------------
  private fun sendMessage(json: String, onComplete: () -> Unit = {}) {
    // Sending without a live socket first reconnects with the stored userId, if one was ever set.
    if (!isConnected || webSocket == null) {
      userId?.let {
        connect(it, changeUserId = false)
      }
    }
    webSocket?.send(json)
    // Runs after the send attempt whether or not the frame was queued.
    onComplete()
  }

  // -------------------------
  // Disconnect
  // -------------------------
  fun disconnect() {
    // Code 1000 is the WebSocket normal-closure status.
    webSocket?.close(1000, "User disconnect")
    webSocket = null
    isConnected = false
    Log.i(TAG, "$userId")
  }

  // -------------------------
  // Reconnect if disconnected
  // -------------------------
  private fun reconnect() {
    // At most one delayed reconnect is pending; when the app is not in the foreground none is
    // scheduled.
    reconnectJob?.cancel()
    if (!UserDefaults.getBoolean("isAppForeground", false)) return

    reconnectJob = CoroutineScope(Dispatchers.IO).launch {
      // Waits 3000 ms before reconnecting with the current userId.
      delay(3000)
      userId?.let { connect(it, changeUserId = false) }
    }
  }

  // -------------------------
  // Update userId
  // -------------------------
  fun updateUserId(newUserId: String) {
    // Always disconnects and reconnects, even when the id is unchanged.
    connect(newUserId, changeUserId = true)
  }

  // -------------------------
  // Listener handler
  // -------------------------
  private val socketListener = object : WebSocketListener() {
    override fun onOpen(ws: WebSocket, response: Response) {
      Log.i(TAG, "✅ WebSocket Connected")
    }

    override fun onMessage(ws: WebSocket, text: String) {
      Log.i(TAG, "$userId 接收到消息 ：$text")
      // 过滤非 JSON 消息
      if (!text.startsWith("{") || text.startsWith("SYSTEM:")) return

      try {
        // When storyId equals -1L the frame decodes as Message, otherwise as StoryMessage.
        if(SelectedStoryHolder.storyId == -1L){
          val msg = json.decodeFromString<Message>(text)
          onChatMessageReceived?.invoke(msg)
        }else{
          val msg = json.decodeFromString<StoryMessage>(text)
          onStoryMessageReceived?.invoke(msg)
        }

      } catch (e: Exception) {
        // Undecodable frames are logged and dropped without invoking any callback.
        Log.e(TAG, "❌ JSON decode failed: $text", e)
      }
    }

    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
      Log.e(TAG, "WebSocket failed: ${t.message}")
      isConnected = false
      // Only failures trigger a reconnect; onClosed leaves the socket down.
      reconnect()
    }

    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
      Log.i(TAG, "WebSocket closed: $reason")
      isConnected = false
    }
  }
}
