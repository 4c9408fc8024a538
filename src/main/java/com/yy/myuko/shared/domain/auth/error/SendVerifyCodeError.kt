/*
 * Maps a DomainError from a verification-code request to a SendVerifyCodeError, whose message is
 * the text to show. Two cases carry fixed prompts. The other two wrap a GenericError and reuse its
 * message. The mapper never produces EmptyEmail.
 */
package com.yy.myuko.shared.domain.auth.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.auth.model.CodeType

sealed class SendVerifyCodeError(val message: String) {
    data object EmptyEmail : SendVerifyCodeError("请输入邮箱")
    data object EmailNotRegistered : SendVerifyCodeError("该邮箱未注册")
    data class EmailAlreadyRegistered(val error: GenericError) : SendVerifyCodeError(error.message)
    data class Generic(val error: GenericError) : SendVerifyCodeError(error.message)
}

/**
 * 按用途细分：注册时 409 为邮箱已注册，找回密码时 404 为邮箱未注册，其余为通用错误。
 */
fun DomainError.toSendVerifyCodeError(type: CodeType): SendVerifyCodeError {
    // Any error other than DomainError.Network.Http leaves code null, so it always ends up as
    // Generic.
    val code = (this as? DomainError.Network.Http)?.code
    return when {
        // For example, a 409 during Register gives EmailAlreadyRegistered, but the same 409 during
        // ResetPassword gives Generic.
        type == CodeType.Register && code == 409 -> SendVerifyCodeError.EmailAlreadyRegistered(toGenericError())
        type == CodeType.ResetPassword && code == 404 -> SendVerifyCodeError.EmailNotRegistered
        else -> SendVerifyCodeError.Generic(toGenericError())
    }
}
