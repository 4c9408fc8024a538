package com.yy.myuko.shared.domain.auth.error

import com.yy.myuko.business.base.error.GenericError

/**
 * Only EmptyEmail and EmailNotRegistered use fixed text; the other two take message from the
 * wrapped GenericError.
 */
sealed class SendVerifyCodeError(val message: String) {
    data object EmptyEmail : SendVerifyCodeError("请输入邮箱")
    data object EmailNotRegistered : SendVerifyCodeError("该邮箱未注册")
    data class EmailAlreadyRegistered(val error: GenericError) : SendVerifyCodeError(error.message)
    data class Generic(val error: GenericError) : SendVerifyCodeError(error.message)
}
