package com.yy.myuko.shared.domain.auth.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 登录失败的统一表示。
 *
 * 每个分支都带有可展示的 [message]。
 */
sealed class LoginError(val message: String) {

    /**
     * 账号为空。
     */
    object EmptyAccount : LoginError("请输入账号")

    /**
     * 密码为空。
     */
    object EmptyPassword : LoginError("请输入密码")

    /**
     * 公钥拉取失败(详见 [EncryptKeyFailure])。
     */
    data class EncryptKeyUnavailable(private val failure: EncryptKeyFailure) : LoginError(failure.kind.userMessage)

    /**
     * 账号不可用,[message] 即原因。
     */
    data class AccountUnavailable(private val reason: String) : LoginError(reason)

    /**
     * 账号不存在。
     */
    object UserNotFound : LoginError("用户不存在")

    /**
     * 密码错误。
     */
    object WrongPassword : LoginError("账号或密码错误")

    /**
     * 网络问题,无详细信息。
     */
    object NetworkUnavailable : LoginError("网络开小差，请重试")

    /**
     * 其他未分类异常,携带结构化 [GenericError]。
     */
    data class Generic(val error: GenericError) : LoginError(error.message)
}
