/*
 * Keeps the chat screen's state: the message list, input text, toast and typing flags, and a flag
 * that is true while a sent message awaits its reply. All of this is backed by the local message
 * store and the shared WebSocket connection. On creation it works out a lowercase user id, reads
 * the AI name and tag settings, connects the socket if needed, installs the reply callback and
 * loads the latest 20 messages. Sending saves the message locally, checks it for sensitive words,
 * attaches persona data chosen by the stored persona type, then sends it over the socket with a
 * two-minute timeout. Replies are appended to the list, and older pages are prepended.
 */
package com.obdezo.controller

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obdezo.MyApplication
import com.obdezo.common.UserDefaults
import com.obdezo.db.AppDatabase
import com.obdezo.db.ChatRepository
import com.obdezo.db.entity.MessageEntity
import com.obdezo.model.Message
import com.obdezo.service.WebSocketService
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** ChatViewModel：聊天页数据管理，负责消息加载/发送/持久化与 WebSocket 交互 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    /**
     * True from the moment sendMessage accepts input until a reply arrives, the send fails early,
     * or the timeout fires; the UI reads it through msgSended.
     */
    private val _msgSended = MutableStateFlow(false)
    var showToast by mutableStateOf(false); private set
    var toastMessage by mutableStateOf(""); private set
    var showTypingView by mutableStateOf(false); internal set
    private val _needScrollToBottom = MutableStateFlow(false)
    private val wsManager = WebSocketService.instance
    /**
     * Holds the exact callback this instance installed, so onCleared can compare it by identity.
     */
    private var chatMessageCallback: ((Message) -> Unit)? = null
    private var sendTimeout: Job? = null
    private var userId: String = ""
    /**
     * Starts with a default name; fetchName replaces it only with a non-empty stored value.
     */
    var aiName: MutableStateFlow<String> = MutableStateFlow("泛应")
    private val _tags = MutableStateFlow("")
    val tags: StateFlow<String> = _tags
    private val db = AppDatabase.getInstance(application.applicationContext)
    private val chatRepository = ChatRepository(db)
    var inputText by mutableStateOf(""); private set
    val messages: StateFlow<List<Message>> = _messages
    val msgSended: StateFlow<Boolean> = _msgSended
    val needScrollToBottom: StateFlow<Boolean> = _needScrollToBottom

    init {
        // 初始化与 WebSocket 连接，并设置收到消息回调（UI 线程）
        val gson = Gson()
        // The stored id is parsed as JSON into a UUID. A missing or unparsable value gives null,
        // and then a new random UUID is used, which this code does not store back.
        val storedUserId = UserDefaults.getString("anonymous_userId")
        val parsed: UUID? = storedUserId?.let {
            try { gson.fromJson(it, UUID::class.java) } catch (e: Exception) { null }
        }
        userId = parsed?.toString()?.lowercase() ?: UUID.randomUUID().toString().lowercase()
        fetchName(userId)
        fetchTag(userId)
        if (!wsManager.isConnected) { wsManager.connect(userId, false) }
        wsManager.onChatMessageReceived = { msg ->
            viewModelScope.launch(Dispatchers.Main) {
                showTypingView = false
                // A reply with text gets a fresh id from the current milliseconds before it is
                // saved. A reply without text is replaced by a canned system message under the uid
                // of the last listed message; if the list is empty, nothing is added.
                if (msg.text != null) {
                    msg.id = System.currentTimeMillis(); addMessage(msg)
                } else {
                    val lastUserId = messages.value.lastOrNull()?.uid
                    if (lastUserId != null) {
                        val errorMsg = Message.create(System.currentTimeMillis(), lastUserId, "我没有反应过来，可以再说一次吗🦉", true, "系统消息", UserDefaults.getInt("ai_persona_type"), -1L)
                        addMessage(errorMsg)
                    }
                }
                // Cleared for every reply, with or without text, so the send button is released.
                _msgSended.value = false
            }
        }
        chatMessageCallback = wsManager.onChatMessageReceived
        // userId was built from a UUID above, so parsing it back gives the same value for the
        // initial query.
        val uuid = UUID.fromString(userId)
        loadMessages(uuid)
    }

    // 设置当前用户 id（UUID 版本）
    fun setUserId(userId: UUID) {
        // Changes only the stored id; unlike updateUserIdAfterLogin, it does not tell the socket
        // or reload messages.
        this.userId = userId.toString()
    }

    // 读取当前用户的 AI 昵称配置
    fun fetchName(userId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val cfgKey = "ai_nickname_$userId"
            val name = chatRepository.getConfig(cfgKey)
            // A null or empty setting leaves the current name unchanged.
            if (!name.isNullOrEmpty()) {
                aiName.update { name }
            }
        }
    }

    fun fetchTag(userId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A missing tag becomes an empty string, not null.
            _tags.value = chatRepository.getConfig("ai_persona_tag_$userId") ?: ""
        }
    }

    /**
     * Runs on viewModelScope's main dispatcher whichever thread calls it, so list updates happen
     * there. If the store returns null, the list is left unchanged and null is returned. Otherwise
     * the saved record, not the argument, is appended and returned.
     */
    suspend fun addMessage(msg: Message): Message? = viewModelScope.async {
        val saved = chatRepository.insertMessage(msg.toEntity())
        saved?.toMessage()?.let { state ->
            _messages.value += listOf(state)
            return@async state
        }
        return@async null
    }.await()

    fun sendWithTimeout(msg: Message, function: (() -> Unit)? = null) {
        // A new send restarts the timeout, so an earlier send's timer can't clear this one's flag.
        sendTimeout?.cancel()
        sendTimeout = viewModelScope.launch(Dispatchers.Main) {
            // 60 * 2 * 1000 = 120000 ms, two minutes; the timer only clears the pending flag and
            // adds no message.
            delay(60 * 2 * 1000)
            if (_msgSended.value) {
                _msgSended.value = false
            }
        }
        // The optional callback runs on the main thread once the socket layer invokes its
        // completion.
        wsManager.sendChatMessage(msg) {
            viewModelScope.launch(Dispatchers.Main) {
                function?.invoke()
            }
        }
    }

    fun loadMessages(userId: UUID) {
        viewModelScope.launch {
            // First page: 20 rows from offset 0. The page is reversed before use, so its last row
            // is shown first.
            val recentMessages = chatRepository.fetchRecentMessages(userId, 20, 0)
            // Appends rather than replaces, so messages added before the load finishes stay ahead
            // of the loaded page.
            _messages.value += recentMessages.map { it.toMessage() }.reversed()
            // The short pause lets the list take the new items before the UI is asked to scroll;
            // this code never resets the flag.
            delay(50)
            _needScrollToBottom.value = true
        }
    }

    fun loadMoreMessages(userId: UUID, targetMessageId: Long, completion: () -> Unit) {
        viewModelScope.launch {
            // Fetches up to 20 rows before targetMessageId and prepends them, reversed, ahead of
            // the current list. Completion is called whether or not rows were found.
            val earlierMessages = chatRepository.fetchFormerMessages(userId, 20, targetMessageId)
            if (earlierMessages.isEmpty()) {
                completion()
                return@launch
            }
            _messages.value = earlierMessages.map { it.toMessage() }.reversed() + _messages.value
            completion()
        }
    }

    fun deleteMsg(msgId: Long) {
        viewModelScope.launch {
            chatRepository.deleteMessage(msgId)
            // Removes every listed message with that id after the store delete returns.
            _messages.value = _messages.value.filter { it.id != msgId }
        }
    }

    fun updateUserIdAfterLogin(newUserId: String) {
        // Only a different id updates the socket; loaded messages are not reloaded.
        if (userId != newUserId) {
            userId = newUserId
            wsManager.updateUserId(newUserId)
        }
    }

    fun updateInput(text: String) {
        inputText = text
    }

    // 发送消息
    fun sendMessage() {
        val trimmedText = inputText.trim()
        // Whitespace-only input sends nothing and leaves the input as it is.
        if (trimmedText.isEmpty()) {
            return
        }
        // aiPersonaType starts at -1 and stays so unless the stored persona type below is 1, 2 or
        // 3.
        val localMsg = Message.create(
            id = System.currentTimeMillis(),
            uid = UUID.fromString(userId),
            text = trimmedText,
            received = false,
            aiName = aiName.value,
            aiPersonaType = -1,
            aiPersonaId = null
        )
        // Set before saving; cleared by the reply callback, the two-minute timeout, or a message
        // that is not sent.
        _msgSended.update { true }
        // Cleared before saving, so the field empties at once even if the send later fails.
        inputText = ""
        // 本地保存 + 调用 AI
        viewModelScope.launch(Dispatchers.IO) {
            val localRecord = addMessage(localMsg) ?: run { _msgSended.value = false; return@launch }
            val localText = localRecord.text
            // The check runs on the saved text, so a blocked message stays in the store and in the
            // list; only the send is skipped.
            if (localText != null && !MyApplication.sensitiveWordCheck.checkClean(localText)) {
                toastMessage = "检测到敏感文字，请修改后再发送，和谐(^-^)"
                showToast = true
                _msgSended.value = false
                return@launch
            }
            showTypingView = true
            // Type 1 attaches the stored tag, while types 2 and 3 attach the persona id looked up
            // for that type.
            when (UserDefaults.getInt("ai_persona_type")) {
                1 -> {
                    localRecord.aiPersonaTags = chatRepository.getConfig("ai_persona_tag_$userId")
                    localRecord.aiPersonaType = 1
                }

                2 -> {
                    localRecord.aiPersonaId = chatRepository.getPersonaId(UUID.fromString(userId), 2)
                    localRecord.aiPersonaType = 2
                }

                3 -> {
                    localRecord.aiPersonaId = chatRepository.getPersonaId(UUID.fromString(userId), 3)
                    localRecord.aiPersonaType = 3
                }
            }
            // Read again here so a name saved in the side menu after this screen opened is used.
            localRecord.aiName = chatRepository.getConfig("ai_nickname_$userId") ?: aiName.value
            sendWithTimeout(localRecord)
        }
    }

    // 发送消息失败的处理

    private fun onSendFailed() {
        // Switches to the main thread to show the toast and release the send flag.
        viewModelScope.launch(Dispatchers.Main) {
            // 显示发送失败提示
            showToast("发送失败，请稍后再试")
            // 恢复发送按钮状态
            _msgSended.update { false }
        }
    }
    // Message 与 MessageEntity 互转
    fun Message.toEntity()= MessageEntity(
            msgId = id,
            msg = text ?: "",
            userId = uid,
            isReceived = received,
            timestamp = timestamp,
            aiName = aiName,
            aiPersonaType = aiPersonaType,
            aiPersonaId = aiPersonaId,
            aiPersonaTags = aiPersonaTags
    )
    fun MessageEntity.toMessage() = Message(
            id = msgId,
            uid = userId,
            text = msg,
            received = isReceived,
            timestamp = timestamp,
            aiName = aiName,
            aiPersonaType = aiPersonaType,
            aiPersonaId = aiPersonaId,
            aiPersonaTags = aiPersonaTags
    )
 /**
  * The toast hides itself 2000 ms after this call.
  */
 fun showToast(message: String) {
        toastMessage = message
        showToast = true

        viewModelScope.launch {
            delay(2000)
            showToast = false
        }
    }
     fun hideToast() {
        showToast = false
    }

    /**
     * Leaves the socket's callback in place when another screen has replaced it, so that screen
     * keeps getting replies.
     */
    override fun onCleared() {
        // Only this view model's own callback is removed; a newer chat screen may have set its own.
        if (wsManager.onChatMessageReceived === chatMessageCallback) wsManager.onChatMessageReceived = null
    }
}
