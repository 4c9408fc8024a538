/*
 * Pairs a login device id string with a flag named pending.
 */
package com.yy.myuko.shared.data.auth

data class LoginDeviceId(
    val value: String,
    val pending: Boolean,
)
