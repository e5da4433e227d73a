/*
 * Holds the state for an AI persona setup screen and persists it through ChatRepository, uploading
 * persona text through AiProfileService. Init picks the starting setup mode from a stored integer,
 * and loadData then loads the avatar, the nickname and the persona for that mode. Tags are kept as
 * one comma-joined config string per user, while background and chat-import personas are
 * repository rows told apart by an analyzeFrom of 2 or 3. savePersona checks the text, saves the
 * row, uploads it, and writes the returned result flag back to both the row and the matching saved
 * or imported flow.
 */
package com.obdezo.controller

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obdezo.MyApplication
import com.obdezo.common.ImageManager
import com.obdezo.common.NetworkManager
import com.obdezo.common.UserDefaults
import com.obdezo.db.AppDatabase
import com.obdezo.db.ChatRepository
import com.obdezo.service.AiProfileService
import com.obdezo.service.SensitiveWordCheck
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AIProfileViewModel(application: Application) : AndroidViewModel(application){
    /**
     * Each mode maps to an outlined icon; because the when in getIcon and in loadAiPersona has no
     * else branch, adding a mode requires adding a case to both.
     */
    sealed class PersonaSetupMode
    {
        data object tags : PersonaSetupMode()
        data object background : PersonaSetupMode()
        data object chatImport : PersonaSetupMode()

        fun getIcon(): ImageVector =
            when (this) {
                tags -> Icons.Outlined.LocalOffer
                background -> Icons.Outlined.Person
                chatImport -> Icons.Outlined.Chat
            }
    }

    /**
     * Assigned in init from the stored "ai_persona_type": 1, 2 and 3 pick tags, background and
     * chatImport, and any other value, such as 0, falls back to tags.
     */
    val selectedMode: MutableStateFlow<PersonaSetupMode>

    private val _tags = MutableStateFlow<List<String>>(emptyList())
    val tags : StateFlow<List<String>> = _tags
    /**
     * loadData only assigns this when a bitmap was loaded, so a missing avatar file leaves the
     * current value in place.
     */
    internal val _selectedImage = MutableStateFlow<Bitmap?>(null)
    val selectedImage: StateFlow<Bitmap?> = _selectedImage
    var showAnonymousAlert = MutableStateFlow(false)
    var showAnyAlert = MutableStateFlow(false)
    var aiName = MutableStateFlow("")
    var isEditingTag = MutableStateFlow(false)
    var isEditingDesc = MutableStateFlow(false)
    var isImportingChat = MutableStateFlow(false)
    /**
     * -1 marks a persona with no saved row yet; savePersona passes it to saveOrUpdatePersona and
     * then replaces it with the returned id.
     */
    var aiPersonaIdFromDesc = MutableStateFlow(-1L)
    var aiPersonaIdFromChat = MutableStateFlow(-1L)
    var aiPersonaDesc = MutableStateFlow("")
    var isPersonaSaving = MutableStateFlow(false)
    /**
     * Starts true, turns false while a save runs, and then holds the upload's result;
     * isPersonaChatImported follows the same pattern for chat import.
     */
    var isPersonaSaved = MutableStateFlow(true)
    var aiPersonaChat = MutableStateFlow("")
    var isPersonaChatImporting = MutableStateFlow(false)
    var isPersonaChatImported = MutableStateFlow(true)
    var showToast by mutableStateOf(false)
        private set // 控制是否显示
    var toastMessage by mutableStateOf("")
        private set    // 提示内容
    var saveResult by mutableStateOf(false)
        private set
    private val db: AppDatabase
    private val chatRepository: ChatRepository
    val aiProfileService: AiProfileService
    val wordCheck: SensitiveWordCheck
    init {
        val appContext = application.applicationContext
        db = AppDatabase.getInstance(appContext)
        chatRepository = ChatRepository(db)
        aiProfileService = AiProfileService(NetworkManager.aiProfileApi)
        wordCheck = SensitiveWordCheck()
        val modeInt = UserDefaults.getInt("ai_persona_type")
        selectedMode = MutableStateFlow(when(modeInt) {
            1 -> PersonaSetupMode.tags
            2 -> PersonaSetupMode.background
            3 -> PersonaSetupMode.chatImport
            else -> PersonaSetupMode.tags
        })
    }

    fun loadData(userId: String?, anonymous: Boolean?, context: Context) {
        // Runs on the IO dispatcher, but fetchName and loadAiPersona start their own coroutines in
        // viewModelScope on its default dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            userId?.let {
                val bitmap = ImageManager.loadImage(context, "ai_avatar_${it}.png")
                if (bitmap != null) {
                    _selectedImage.value = bitmap
                }
            }
            // A null anonymous flag is treated as false.
            if(anonymous == true)
            {
                showAnonymousAlert.value = true
                showAnyAlert.value = true
            }
            // Without a userId only the default name is set; no tags or persona are loaded.
            if (userId != null) {
                fetchName(userId)
                // Loads only for the mode selected at this moment, so a later mode change needs
                // its own loadAiPersona call.
                loadAiPersona(selectedMode.value, userId)
            }
            else
            {
                aiName.value = "泛应"
            }
        }
    }

    fun loadAiPersona(mode: PersonaSetupMode, userId: String)
    {
        when(mode)
        {
            PersonaSetupMode.tags -> {
                fetchTag(userId)
            }
            PersonaSetupMode.background -> {
                viewModelScope.launch {
                    // UUID.fromString throws IllegalArgumentException for a userId that is not in
                    // UUID form; analyzeFrom 2 selects the background persona row.
                    val personaDesc = chatRepository.getPersona(UUID.fromString(userId), analyzeFrom = 2)
                    if(personaDesc != null){
                        aiPersonaIdFromDesc.value = personaDesc.personaId
                        aiPersonaDesc.value = personaDesc.personaDesc
                        isPersonaSaved.value = personaDesc.analyzeResult
                    }
                    else{
                        aiPersonaIdFromDesc.value = -1L
                        aiPersonaDesc.value = ""
                        isPersonaSaved.value = true
                    }
                }
            }
            PersonaSetupMode.chatImport -> {
                viewModelScope.launch {
                    val personaChat = chatRepository.getPersona(UUID.fromString(userId), analyzeFrom = 3)
                    if(personaChat != null){
                        aiPersonaIdFromChat.value = personaChat.personaId
                        aiPersonaChat.value = personaChat.personaDesc
                        isPersonaChatImported.value = personaChat.analyzeResult
                    }
                    else{
                        aiPersonaIdFromChat.value = -1L
                        aiPersonaChat.value = ""
                        isPersonaChatImported.value = true
                    }
                }
            }
        }
    }

    fun fetchTag(userId: String)
    {
        viewModelScope.launch {
            val config = chatRepository.getConfig(key = "ai_persona_tag_$userId")
            // For example, a stored "calm,funny" becomes ["calm", "funny"], while a null or blank
            // value becomes an empty list rather than [""].
            _tags.value = if (config.isNullOrBlank()) emptyList() else config.split(",")
        }
    }

    fun addTag(userId: String, tag: String)
    {
        viewModelScope.launch {
            // Appends without a duplicate check, then rewrites the whole comma-joined list under
            // the user's key.
            _tags.value += tag
            chatRepository.insertConfig(key = "ai_persona_tag_$userId", value = _tags.value.joinToString(","))
        }
    }

    fun removeTag(userId: String, tag: String)
    {
        viewModelScope.launch {
            // Drops every entry equal to tag, so duplicates are removed together.
            _tags.update { current -> current.filter { it != tag } }
            chatRepository.insertConfig(key = "ai_persona_tag_$userId", value = _tags.value.joinToString(","))
        }
    }

    fun saveName(userId: String, newName: String)
    {
        viewModelScope.launch {
            // Only persists the name; aiName is not changed here.
            chatRepository.insertConfig("ai_nickname_$userId", newName)
        }
    }

    fun fetchName(userId: String)
    {
        viewModelScope.launch {
            aiName.update {
                // Falls back to the same default name as loadData when no nickname is stored.
                chatRepository.getConfig("ai_nickname_$userId") ?: "泛应"
            }
        }
    }

    fun savePersona(userId: String, analyzeFrom: Int, analyzeTarget: String) {
        // Only 2 selects the background flows; any other analyzeFrom is handled as chat import.
        if (analyzeFrom == 2) {
            isPersonaSaving.value = true
            isPersonaSaved.value = false
        }
        else {
            isPersonaChatImporting.value = true
            isPersonaChatImported.value = false
        }
        // The check runs synchronously on the current text before any coroutine starts, so
        // rejected text is never saved or uploaded.
        if (!MyApplication.sensitiveWordCheck.checkClean((if (analyzeFrom == 2) aiPersonaDesc else aiPersonaChat).value)) {
            toastMessage = "检测到敏感内容，请修改"
            showToast = true
            if (analyzeFrom == 2) {
                isPersonaSaving.value = false
                isPersonaSaved.value = true
            }
            else {
                isPersonaChatImporting.value = false
                isPersonaChatImported.value = true
            }
            // Rejection resets the progress flags so the screen returns to its saved state.
            saveResult = false
        } else {
            viewModelScope.launch {
                // The id, name and text are read when the coroutine starts.
                val personaId = (if (analyzeFrom == 2) aiPersonaIdFromDesc else aiPersonaIdFromChat).value
                val personaName = aiName.value
                val personaDesc = (if (analyzeFrom == 2) aiPersonaDesc else aiPersonaChat).value
                val targetUserId = UUID.fromString(userId)
                val savePersonaId = chatRepository.saveOrUpdatePersona(
                    personaId = personaId,
                    personaName = personaName,
                    personaDesc = personaDesc,
                    userId = targetUserId,
                    analyzeFrom = analyzeFrom
                )
                if(analyzeFrom == 2) {
                    aiPersonaIdFromDesc.value = savePersonaId
                }
                else {
                    aiPersonaIdFromChat.value = savePersonaId
                }
                // The name and text are read again here, so edits made during the repository save
                // are what get uploaded; the id is the one just returned, never -1.
                val analyzeResult = aiProfileService.uploadAiPersonaDesc(userId, personaId = savePersonaId, personaName = aiName.value, personaContent = (if (analyzeFrom == 2) aiPersonaDesc else aiPersonaChat).value, analyzeFrom = analyzeFrom, analyzeTarget = analyzeTarget)
                // Storing the result on the row lets loadAiPersona restore it as the saved or
                // imported flag later.
                chatRepository.updateAnalyzeResult(savePersonaId, analyzeResult)
                if (analyzeFrom == 2) {
                    isPersonaSaving.value = false
                    isPersonaSaved.value = analyzeResult
                }
                else {
                    isPersonaChatImporting.value = false
                    isPersonaChatImported.value = analyzeResult
                }
            }
            // Set as soon as the coroutine is launched, so true means the text passed the check,
            // not that the upload finished.
            saveResult = true
        }
    }

    fun hideToast() {
        // The UI calls this after showing the toast, because showToast has a private setter.
        showToast = false
    }

    fun resetSaveResult() {
        // Clears the flag so one successful save does not trigger a second reaction.
        saveResult = false
    }
}
