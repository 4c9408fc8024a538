package com.yy.myuko.shared.domain.auth.model

/** 登录账号类型。 */
enum class LoginAccountType { Email, Phone, Username }
