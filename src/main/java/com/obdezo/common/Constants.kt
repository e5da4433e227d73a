/*
 * Holds the app version string and the two server URLs. The URLs are getters, so
 * System.getProperty is read again on every access.
 */
package com.obdezo.common

object Constants {
    object API {
        const val appVersion = "1.1"

        /** Base URL of the Retrofit services; the system property "api.baseUrl" overrides it. */
        val baseUrl: String get() = System.getProperty("api.baseUrl", "https://app.example/")

        /** URL of the chat WebSocket; the system property "api.chatUrl" overrides it. */
        val chatUrl: String get() = System.getProperty("api.chatUrl", "wss://chat-server.example/chat")
    }
}
