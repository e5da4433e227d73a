/*
 * Runs a keyword search over one user's stored messages and keeps a separate window of messages
 * around a chosen message, exposing both as state flows. setKeyword trims the text, resets the
 * stored search offset to zero and restarts the search. The search reads that offset and the page
 * size when it queries the repository. loadNearbyMessages builds the window around a target
 * message, loadFormerMessages and loadLaterMessages extend it at either end, and deleteMsg removes
 * a message from the store and then from the window.
 */
package com.obdezo.controller

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obdezo.common.UserDefaults
import com.obdezo.db.AppDatabase
import com.obdezo.db.ChatRepository
import com.obdezo.db.entity.MessageEntity
import com.obdezo.model.Message
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * userId is passed to every search and fetch query and is set as the uid of each converted
 * Message; limit is the search page size, which defaults to 20.
 */
class SearchViewModel(
    private val userId: UUID,
    private val limit: Int = 20,
    application: Application
) : AndroidViewModel(application) {

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword

    private val _results = MutableStateFlow<List<Message>>(emptyList())
    val results: StateFlow<List<Message>> = _results

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages

    private val _msgSended = MutableStateFlow(false)
    val msgSended: StateFlow<Boolean> = _msgSended

    private val chatRepository: ChatRepository

    private var searchJob: Job? = null

    init {
        val db = AppDatabase.getInstance(application.applicationContext)
        chatRepository = ChatRepository(db)
    }

    fun setKeyword(newKeyword: String) {
        _keyword.value = newKeyword.trim()
        // Resetting the offset stored under "offset-search" makes a new keyword start from its
        // first page.
        UserDefaults.putInt("offset-search", 0)
        search()
    }

    private fun search() {
        // A newer keyword cancels the running query, so a slower older one can't overwrite it.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            val text = _keyword.value
            // The keyword is already trimmed, so input of only spaces clears the results without
            // running a query.
            if (text.isEmpty()) {
                _results.value = emptyList()
                return@launch
            }

            // The offset is read from UserDefaults when the query starts, so whatever that key
            // holds at that moment decides which page is fetched.
            val offset = UserDefaults.getInt("offset-search")
            val entities = chatRepository.searchMessages(
                userId, text, limit, offset
            )
            // Each search replaces the results and does not append to them.
            _results.value = entities.map { it.toMessage() }
        }
    }

    /**
     * Resets the keyword, the results and the stored offset together without starting a query.
     */
    fun clear() {
        _keyword.value = ""
        _results.value = emptyList()
        UserDefaults.putInt("offset-search", 0)
    }

    fun loadNearbyMessages(targetMessage: Message) {
        viewModelScope.launch {
            val beforeEntities = chatRepository.fetchFormerMessages(
                userId = userId,
                limit = 10,
                targetMsgId = targetMessage.id
            )
            // The DAO gives the earlier messages newest first; reversed into time order.
            val before = beforeEntities.map { it.toMessage() }.reversed()

            val afterEntities = chatRepository.fetchLaterMessages(
                userId = userId,
                limit = 10,
                targetMsgId = targetMessage.id
            )
            val after = afterEntities.map { it.toMessage() }

            // The target message sits between at most 10 earlier and 10 later messages, for at
            // most 21 messages, with the target at index before.size.
            val surrounding: MutableList<Message> = mutableListOf()
            surrounding.addAll(before)
            surrounding.add(targetMessage)
            surrounding.addAll(after)

            _messages.value = surrounding
        }
    }

    fun loadFormerMessages(targetMessageId: Long, completion: () -> Unit) {
        viewModelScope.launch {
            val formers = chatRepository.fetchFormerMessages(userId, 20, targetMessageId)
            // The DAO gives the earlier messages newest first; reversed into time order.
            val list = formers.map { it.toMessage() }.reversed()
            // The earlier page is placed before the current window, and completion runs only after
            // the new list has been published.
            _messages.value = list + _messages.value
            completion()
        }
    }

    fun loadLaterMessages(targetMessageId: Long) {
        viewModelScope.launch {
            val laters = chatRepository.fetchLaterMessages(
                userId = userId,
                limit = 20,
                targetMsgId = targetMessageId
            )
            val list = laters.map { it.toMessage() }
            // Later messages are appended after the current window.
            _messages.value = _messages.value + list
        }
    }

    fun currentMessages(): List<Message> = _messages.value

    fun deleteMsg(msgId: Long) {
        viewModelScope.launch {
            chatRepository.deleteMessage(msgId)
            // The window is filtered only after the repository delete returns, so a delete that
            // throws leaves the list unchanged.
            _messages.value = _messages.value.filter { it.id != msgId }
        }
    }

    fun clearMessages() {
        _messages.value = emptyList()
    }

    /**
     * Fields map one to one, except uid, which comes from the view model's userId rather than from
     * the entity.
     */
    fun MessageEntity.toMessage(): Message {
        return Message(
            id = msgId,
            uid = userId,
            text = msg,
            received = isReceived,
            timestamp = timestamp,
            aiPersonaTags = aiPersonaTags,
            aiName = aiName,
            aiPersonaType = aiPersonaType,
            aiPersonaId = aiPersonaId
        )
    }
}
