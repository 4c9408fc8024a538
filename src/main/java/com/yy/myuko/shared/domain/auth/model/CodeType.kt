package com.yy.myuko.shared.domain.auth.model

/** 验证码用途。 */
enum class CodeType { Register, ResetPassword, BindEmail, DeviceManage }
