/*
 * Holds the serializable answers of the account operations. Every field has a default, so an
 * answer missing a field still decodes, with an empty string, false, zero, null or an empty list
 * in its place. A blank accessToken in LoginApiData is therefore how a missing token shows up, and
 * the refresh path throws on it.
 */
package com.yy.myuko.shared.data.auth.api

import kotlinx.serialization.Serializable

/** 注册/登录用的 RSA 公钥（PEM）。 */
@Serializable
data class EncryptKeyApiData(val publicKey: String = "")

/** 登录、续期、旧 token 兑换的应答：新会话。 */
@Serializable
data class LoginApiData(
    val success: Boolean = true,
    val message: String = "",
    val userId: String = "",
    val nickname: String? = null,
    val accessToken: String = "",
    val refreshToken: String? = null,
    val expireTime: Long? = null,
    val refreshExpireTime: Long? = null,
    val needRegister: Boolean = false,
    val needBindEmail: Boolean = false,
)

/** 注册应答。 */
@Serializable
data class RegisterApiData(
    val success: Boolean = true,
    val userId: String? = null,
    val message: String? = null,
    val warning: String? = null,
)

/** 只有成功标志与说明的应答。 */
@Serializable
data class AuthAckApiData(
    val success: Boolean = true,
    val message: String = "",
)

/**
 * The user.status answer: whether an email must be bound and whether new messages are waiting.
 */
@Serializable
data class UserStatusApiData(
    val needBindEmail: Boolean = false,
    val hasNewMessages: Boolean = false,
)

/**
 * The auth.emailSuffixes answer. An absent list decodes as empty.
 */
@Serializable
data class EmailSuffixesApiData(val suffixes: List<String> = emptyList())

/** `user.info` 的应答：当前用户资料。 */
@Serializable
data class UserInfoApiData(
    val userId: String = "",
    val account: String = "",
    val nickname: String = "",
    val email: String = "",
    val phone: String = "",
    val avatar: String = "",
    val needBindEmail: Boolean = false,
    val status: Int = 0,
    val sex: Int = 0,
    val birthday: String = "",
    val titles: List<com.yy.myuko.shared.data.user.model.UserTitleApiData> = emptyList(),
)
