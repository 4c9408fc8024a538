package com.yy.myuko.shared.domain.auth.model

/** 登录应答：[data] 为空表示服务端拒绝，[msg] 为原因。 */
data class LoginResult(
    val code: Int,
    val msg: String,
    val data: LoginData?,
)

/**
 * 登录成功后的会话。[needRegister] 表示账号需先完成邮箱注册，[needBindEmail] 表示需先绑定邮箱，
 * [message] 为服务端对此给出的提示。
 */
data class LoginData(
    val userId: String,
    val accessToken: String,
    val refreshToken: String?,
    val expireTime: Long?,
    val refreshExpireTime: Long?,
    val nickname: String? = null,
    val needRegister: Boolean = false,
    val needBindEmail: Boolean = false,
    val message: String? = null,
)
