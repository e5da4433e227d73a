/*
 * Checks which user the app builds at launch, seeded by test name. With no saved id it creates an
 * anonymous trial user and saves that id. With a saved id it reuses it as a free user. With stored
 * UserInfo for a registered account, it refreshes that user from the server profile.
 */
package com.obdezo

import com.google.gson.Gson
import com.obdezo.common.NetworkManager
import com.obdezo.common.UserDefaults
import com.obdezo.controller.PaidSet
import com.obdezo.model.User
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val savedId = UUID.randomUUID()
    private lateinit var account: User
    private val app = AppRule { test ->
        if (test == "laterStartReusesSavedIdAsFree") UserDefaults.putObject("anonymous_userId", savedId)
        if (test == "storedUserIsRefreshedFromProfile") {
            // The account is registered and then renamed on the server before the old JSON is
            // stored locally. Seeing "新名字" later therefore proves the profile was fetched.
            account = registerAccount("13800000002", "abc123")
            runBlocking {
                NetworkManager.userApi.editUserName(mapOf("user_id" to account.user_id.toString(), "user_name" to "新名字"))
            }
            UserDefaults.putString("UserInfo", Gson().toJson(account))
        }
    }

    @get:Rule
    val chain = app.chain()

    @Test
    fun firstStartMakesTrialUser() {
        app.idle()
        val user = app.compose.activity.authViewModel.userInfo.value!!
        assertEquals(PaidSet.TRIAL.id, user.paid_set)
        assertTrue(user.anonymous)
        // The saved id is Gson-encoded JSON, so it is decoded the same way.
        assertEquals(user.user_id, Gson().fromJson(UserDefaults.getString("anonymous_userId"), UUID::class.java))
    }

    @Test
    fun laterStartReusesSavedIdAsFree() {
        app.idle()
        val user = app.compose.activity.authViewModel.userInfo.value!!
        assertEquals(savedId, user.user_id)
        assertEquals(PaidSet.FREE.id, user.paid_set)
    }

    @Test
    fun storedUserIsRefreshedFromProfile() {
        // isLoggedIn turns true only after the profile request finishes on another thread.
        app.waitUntil("the profile") { app.compose.activity.authViewModel.isLoggedIn.value }
        val user = app.compose.activity.authViewModel.userInfo.value!!
        assertEquals(account.user_id, user.user_id)
        assertEquals("新名字", user.user_name)
    }
}
