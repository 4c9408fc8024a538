package com.yy.myuko.shared.domain.auth.model

/** 记住的登录账号，以及是否同时记住了密码。 */
data class RememberedCredential(
    val account: String,
    val hasPassword: Boolean,
)
