/*
 * Keeps the login, registration and anonymous-user state of the app as StateFlows that the UI
 * reads, and changes it through LoginService calls that run in viewModelScope. On creation
 * autoLogin either loads the logged-in user or builds an anonymous user whose id is stored in
 * UserDefaults under "anonymous_userId". Before login or register it records the current user id
 * in anonymousUserId. After a success checkAnonymousMsgs raises mergeMsgAlert if that id owns chat
 * messages, and the UI then calls mergeAnonymousMessages or dropAnonymousMessages. The scene
 * string must be set before sendVerificationCode, login or register, because it picks the flags
 * and countdown those calls change.
 */
package com.obdezo.controller

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obdezo.common.NetworkManager
import com.obdezo.common.UserDefaults
import com.obdezo.db.AppDatabase
import com.obdezo.db.ChatRepository
import com.obdezo.model.Story
import com.obdezo.model.User
import com.obdezo.service.LoginService
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The database and repository serve only the anonymous-message check, merge and drop.
     */
    private val db: AppDatabase = AppDatabase.getInstance(application.applicationContext)
    private val chatRepository: ChatRepository = ChatRepository(db)

    /**
     * Every server call goes through this service, and after each successful call userInfo is read
     * back from it with getUserInfo.
     */
    private val loginService: LoginService = LoginService(NetworkManager.userApi)

    // MARK: - Published Properties
    private val _userInfo = MutableStateFlow<User?>(null)
    /**
     * Stays null until the autoLogin coroutine finishes, then holds either the logged-in user or
     * an anonymous user.
     */
    val userInfo: StateFlow<User?> = _userInfo

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    /**
     * Starts true and is cleared only by a successful auto-login, login or register; logOut sets
     * it back.
     */
    private val _needsLogin = MutableStateFlow(true)
    val needsLogin: StateFlow<Boolean> = _needsLogin
    fun setNeedsLogin(needsLogin: Boolean) { _needsLogin.value = needsLogin }

    private val _needsRegister = MutableStateFlow(false)
    val needsRegister: StateFlow<Boolean> = _needsRegister
    fun setNeedsRegister(needsRegister: Boolean) { _needsRegister.value = needsRegister }

    private val _registering = MutableStateFlow(false)
    val registering: StateFlow<Boolean> = _registering

    private val _stories = MutableStateFlow<List<Story>?>(null)
    val stories: StateFlow<List<Story>?> = _stories

    private val _phoneNo = MutableStateFlow("")
    val phoneNo: StateFlow<String> = _phoneNo
    fun setPhoneNo(value: String) { _phoneNo.value = value }

    private val _validateCode = MutableStateFlow("")
    val validateCode: StateFlow<String> = _validateCode
    fun setValidateCode(value: String) { _validateCode.value = value }

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password
    fun setPassword(value: String) { _password.value = value }

    // 已同意隐私协议
    private val _isAgreedToPrivacy = MutableStateFlow(false)
    val isAgreedToPrivacy: StateFlow<Boolean> = _isAgreedToPrivacy
    fun agreeToPrivacy(value: Boolean) { _isAgreedToPrivacy.value = value }

    private val _registerAlert = MutableStateFlow(false)
    val registerAlert: StateFlow<Boolean> = _registerAlert

    /**
     * Set true before the request goes out, so the send button reacts at once; cleared on failure
     * or when the countdown reaches zero.
     */
    private val _isValidateCodeSentForLogin = MutableStateFlow(false)
    val isValidateCodeSentForLogin: StateFlow<Boolean> = _isValidateCodeSentForLogin

    private val _isValidateCodeSentForRegister = MutableStateFlow(false)
    val isValidateCodeSentForRegister: StateFlow<Boolean> = _isValidateCodeSentForRegister

    // MARK: - Alert State Flags (用于控制各种弹窗)
    private val _showToast = MutableStateFlow(false)
    val showToast: StateFlow<Boolean> = _showToast

    fun hideToast() { _showToast.value = false }

    private val _toastMessage = MutableStateFlow("")
    val toastMessage: StateFlow<String> = _toastMessage

    private val _mergeMsgAlert = MutableStateFlow(false)
    val mergeMsgAlert: StateFlow<Boolean> = _mergeMsgAlert

    // 记录匿名账号userId, 以便后续消息迁移
    var anonymousUserId: UUID? = null

    /**
     * Seconds left, counted down from 60 to 0.
     */
    private val _countdownForLogin = MutableStateFlow(0) //验证码按钮倒计时
    val countdownForLogin: StateFlow<Int> = _countdownForLogin

    /**
     * The job is kept so a new countdown cancels the running one and onCleared can stop it.
     */
    private var countdownJobLogin: Job? = null
    private val _countdownForRegister = MutableStateFlow(0) //验证码按钮倒计时
    val countdownForRegister: StateFlow<Int> = _countdownForRegister

    private var countdownJobRegister: Job? = null

    private val _showAgreementSheet = MutableStateFlow(false)
    val showAgreementSheet: StateFlow<Boolean> = _showAgreementSheet
    fun toggleAgreementSheetShow(value: Boolean) { _showAgreementSheet.value = value }

    private val _agreementSheetShowed = MutableStateFlow(false)
    val agreementSheetShowed: StateFlow<Boolean> = _agreementSheetShowed
    fun agreementHaveBeenShown(value: Boolean) { _agreementSheetShowed.value = value }

    private val _shakeAgreementNotice =MutableStateFlow(false)
    val shakeAgreementNotice: StateFlow<Boolean> = _shakeAgreementNotice


    private val _isValidateCodeSendedForRegister = MutableStateFlow(false)
    val isValidateCodeSendedForRegister: StateFlow<Boolean> = _isValidateCodeSendedForRegister

    private val _isValidateCodeSendedForLogin = MutableStateFlow(false)
    val isValidateCodeSendedForLogin: StateFlow<Boolean> = _isValidateCodeSendedForLogin

    /**
     * Compared only with "register" and "loginWithVcode". Any other value still sends the code and
     * the login request, but sets no flag and starts no countdown.
     */
    var scene: String = ""

    // 用于区分验证码发送场景
    // MARK: - Methods

    init {
        // Runs once per instance, so the first values of userInfo and needsLogin come from this
        // call.
        autoLogin()
    }

    fun autoLogin() {
        // Read before the login request suspends: an id that MyApplication saves when this first
        // start comes to the foreground is still a fresh one.
        val idSavedBefore = UserDefaults.getString("anonymous_userId") != null
        viewModelScope.launch {
            val autoLoginSuccess = loginService.tryAutoLogin()
            if (autoLoginSuccess) {
                _userInfo.value = loginService.getUserInfo()
                _isLoggedIn.value = true
                _needsLogin.value = false
                checkAnonymousMsgs()
            } else {
                val gson = com.google.gson.Gson()
                // The id was stored as JSON by putObject. A value that fails to parse counts as
                // absent, and the else branch then overwrites it with a fresh id.
                val savedUserId = UserDefaults.getString("anonymous_userId")?.let { jsonString ->
                    try {
                        gson.fromJson(jsonString, UUID::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                // Example: on a first start no id exists before the call, but one is saved while
                // tryAutoLogin suspends, so the result is TRIAL. On a later start the id exists
                // before the call, so the result is FREE. If no id exists at all, a new one is
                // made and the user gets TRIAL.
                val newUser = if (savedUserId != null) {
                    User(
                        user_id = savedUserId,
                        user_name = "",
                        token = null,
                        anonymous = true,
                        paid_set = if (idSavedBefore) PaidSet.FREE.id else PaidSet.TRIAL.id
                    )
                } else {
                    val newId = UUID.randomUUID()
                    UserDefaults.putObject("anonymous_userId", newId)
                    User(
                        user_id = newId,
                        user_name = "",
                        token = null,
                        anonymous = true,
                        paid_set = PaidSet.TRIAL.id
                    )
                }

                _userInfo.value = newUser
                _isLoggedIn.value = false
                _needsLogin.value = true
            }
        }
    }


    fun sendVerificationCode( ) {
        // The flag is raised before the request so the UI changes immediately; the failure branch
        // undoes it.
        if(scene == "register") {
            _isValidateCodeSentForRegister.value = true
        }
        if(scene == "loginWithVcode") {
            _isValidateCodeSentForLogin.value = true
        }
        viewModelScope.launch {
            val result = loginService.sendValidateCode(phoneNo.value,scene)
            result.onSuccess { response ->
                _toastMessage.value = "验证码已发送"
                _showToast.value = true
                // The scene property is read when the reply arrives, so the countdown follows the
                // scene set at that moment.
                startCountdown(scene)
            }.onFailure { error ->
                _showToast.value = true
                _toastMessage.value = error.message ?: "验证码发送失败"
                // Both flags are cleared on failure, whatever the scene was.
                _isValidateCodeSentForRegister.value = false
                _isValidateCodeSentForLogin.value = false
            }
        }
    }


    fun login( ) {
        // Taken before the request, because a success replaces userInfo with the logged-in user.
        anonymousUserId = userInfo.value?.user_id
        viewModelScope.launch {
            // Passes the current phone, code, password and scene; login and register make the same
            // call and differ only in the state they update.
            val result = loginService.loginOrRegister(phoneNo.value, validateCode.value, password.value,scene)
            result.onSuccess { response ->
                _userInfo.value = loginService.getUserInfo()
                _isLoggedIn.value = true
                _needsLogin.value = false
                // Runs after userInfo is replaced, so a later merge can read the new user id.
                checkAnonymousMsgs()
            }.onFailure { error ->
                _toastMessage.value  = error.message ?: "登录失败"
                _showToast.value = true
            }
        }
    }


    fun register( ) {
        // Stays true until either branch of the result runs.
        _registering.value = true
        anonymousUserId = userInfo.value?.user_id
        viewModelScope.launch {
            val result = loginService.loginOrRegister(phoneNo.value, validateCode.value, password.value,scene)
            result.onSuccess { response ->
                _userInfo.value = loginService.getUserInfo()
                _isLoggedIn.value = true
                _needsLogin.value = false
                _needsRegister.value = false
                _registering.value = false
                _toastMessage.value = "注册成功"
                _showToast.value = true
                checkAnonymousMsgs()
            }.onFailure { error ->
                _toastMessage.value = error.message ?: "注册失败"
                _showToast.value = true
                _registering.value = false
            }
        }
    }

    private fun checkAnonymousMsgs() {
        // With no recorded id there is nothing to check, and no alert is shown.
        val anonId = anonymousUserId ?: return
        viewModelScope.launch {
            val hasMsgs = chatRepository.hasMessages(anonId)
            if (hasMsgs) {
                // Only raised here; mergeAnonymousMessages and dropAnonymousMessages clear it.
                _mergeMsgAlert.value = true
            }
        }
    }

    private fun startCountdown(scene: String) {
        if (scene=="loginWithVcode") {
            // Example: from 60, one decrement per 1000 ms reaches 0 after about 60 seconds, and
            // the flag is then cleared. The old job is cancelled first so that only one loop
            // decrements the value.
            _countdownForLogin.value  = 60
            countdownJobLogin?.cancel()
            countdownJobLogin = viewModelScope.launch {
                while (_countdownForLogin.value > 0) {
                    delay(1000)
                    _countdownForLogin.value -= 1
                }
                // A cancelled job throws at delay and never reaches this line, so a restart leaves
                // the flag as the new countdown set it.
                _isValidateCodeSentForLogin.value = false
            }
        }
        if (scene == "register") {
            _countdownForRegister.value = 60
            // Unlike the login branch, this one also raises the sent flag again.
            _isValidateCodeSentForRegister.value = true
            countdownJobRegister?.cancel()

            countdownJobRegister = viewModelScope.launch {
                while (_countdownForRegister.value > 0) {
                    delay(1000)
                    _countdownForRegister.value -= 1
                }
                _isValidateCodeSentForRegister.value = false
            }
        }

    }

    /**
     * signedOut: the server already ended the session (the account was removed), so only the
     * switch to the anonymous user is left.
     */
    fun logOut(signedOut: Boolean = false) {
        viewModelScope.launch {
            // Short-circuit: when signedOut is true the server logout is skipped.
            val success = signedOut || loginService.logout()
            if (success) {
                val gson = com.google.gson.Gson()
                val savedUserId = UserDefaults.getString("anonymous_userId")?.let { jsonString ->
                    try {
                        gson.fromJson(jsonString, UUID::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }

                // After logout both branches give FREE, unlike autoLogin, which can give TRIAL.
                val newUser = if (savedUserId != null) {
                    User(
                        user_id = savedUserId,
                        user_name = "",
                        token = null,
                        anonymous = true,
                        paid_set = PaidSet.FREE.id
                    )
                } else {
                    val newId = UUID.randomUUID()
                    UserDefaults.putObject("anonymous_userId", newId)
                    User(
                        user_id = newId,
                        user_name = "",
                        token = null,
                        anonymous = true,
                        paid_set = PaidSet.FREE.id
                    )
                }

                _userInfo.value = newUser
                _isLoggedIn.value = false
                _needsLogin.value = true

            } else {
                // On failure userInfo and the login flags are left unchanged.
                _toastMessage.value  = "退出登录失败"
                _showToast.value   = true
            }
        }
    }

    fun removeAccount() {
        viewModelScope.launch {
            val success = loginService.removeAccount()
            if (success) {
                // The removal already ended the session and cleared the stored user, so logOut only
                // switches to the anonymous user; it launches its own coroutine.
                logOut(signedOut = true)
                // logOut runs in its own coroutine, so this toast may show before the switch to
                // the anonymous user is done.
                _toastMessage.value = "注销成功"
                _showToast.value  = true
            } else {
                _toastMessage.value = "注销失败"
                _showToast.value  = true
            }
        }
    }

    // MARK: - Message Migration

    fun mergeAnonymousMessages() {
        // The alert is dismissed even when a missing id stops the merge.
        _mergeMsgAlert.value = false
        val anonymousId = anonymousUserId ?: return
        // The target is the user that is current now, after a successful login or register.
        val userId = userInfo.value?.user_id ?: return

        viewModelScope.launch {
            chatRepository.mergeAnonymousMessages(anonymousId, userId)
        }
    }

    fun dropAnonymousMessages() {
        _mergeMsgAlert.value = false
        viewModelScope.launch {
            // Does nothing when no anonymous id was recorded.
            anonymousUserId?.let { id ->
                chatRepository.dropAnonymousMessages(id)
            }
        }
    }

    // MARK: - Form Validation

    val isValidPhone: Boolean
        get() {
            // Eleven digits starting with 1: "13800000000" matches, but a ten-digit "1380000000"
            // does not. The check runs again on each read and is not a flow.
            val phoneRegex = "^1[0-9]{10}$".toRegex()
            return phoneRegex.matches(phoneNo.value)
        }

    // 6-20 ASCII letters and digits, at least one of each
    val isValidPassword: Boolean
        get() {
            // Example: "abc123" passes, "abcdef" fails the digit lookahead, and a 21-character
            // string fails the length range.
            val passwordRegex = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,20}$".toRegex()
            return passwordRegex.matches(password.value)
        }

    fun saveName(userId:UUID,newName: String) {
        viewModelScope.launch {
            // A failed rename does not change anything and shows no message.
            val success = loginService.editUserName(userId, newName)
            if (success) {
                _userInfo.value = loginService.getUserInfo()
            }
        }
    }

    fun updateDeviceToken(token: String) {
        // This value is the stored token; the new one is written only when it differs.
        val newToken = UserDefaults.getString("device_token")
        if (newToken != token) {
            UserDefaults.putString("device_token", token)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Both countdown loops are cancelled explicitly when the ViewModel is cleared.
        countdownJobLogin?.cancel()
        countdownJobRegister?.cancel()
    }
}
