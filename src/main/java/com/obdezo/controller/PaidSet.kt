/*
 * Maps each paid level to the integer the server receives.
 */
package com.obdezo.controller

/** The user's paid level, sent as User.paid_set. */
enum class PaidSet(val id: Int) {
    FREE(0),
    TRIAL(1)
}
