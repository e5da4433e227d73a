/*
 * Enumerates three auth tab values: password, phone and register.
 */
package com.obdezo.ui.common

enum class AuthTab { PASSWORD, PHONE, REGISTER }
