package com.yy.myuko.shared.domain.auth.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 找回密码及修改密码场景共享的领域错误类型。
 *
 * 密码规则（长度/空格/字母/数字/特殊字符）各有对应 case。
 *
 * @property message 用户可读文案；UI 可直接渲染
 */
sealed class ResetPasswordError(val message: String) {
    /** 邮箱为空 */
    object EmptyEmail : ResetPasswordError("请输入邮箱")

    /** 验证码为空 */
    object EmptyVerifyCode : ResetPasswordError("请输入邮箱验证码")

    /** 新密码为空 */
    object EmptyPassword : ResetPasswordError("请输入新密码")

    /** 确认密码为空 */
    object EmptyConfirmPassword : ResetPasswordError("请输入确认密码")

    /** 两次密码不一致 */
    object PasswordMismatch : ResetPasswordError("两次输入的密码不一致")

    /** 原密码为空（修改密码） */
    object EmptyOldPassword : ResetPasswordError("请输入原密码")

    /** 新密码与原密码相同（修改密码） */
    object SameAsOldPassword : ResetPasswordError("新密码不能与旧密码相同")

    /** 密码长度不能小于 [min] 位 */
    data class PasswordTooShort(private val min: Int) : ResetPasswordError("密码长度不能小于${min}位")

    /** 密码长度不能超过 [max] 位 */
    data class PasswordTooLong(private val max: Int) : ResetPasswordError("密码长度不能超过${max}位")

    /** 密码不能包含空格 */
    object PasswordContainsSpace : ResetPasswordError("密码不能包含空格")

    /** 密码缺少字母 */
    object PasswordMissingLetter : ResetPasswordError("密码必须包含字母")

    /** 密码缺少数字 */
    object PasswordMissingNumber : ResetPasswordError("密码必须包含数字")

    /** 密码缺少特殊字符 */
    object PasswordMissingSpecial : ResetPasswordError("密码必须包含特殊字符")

    /** 通用错误（包装统一的领域错误） */
    data class Generic(val error: GenericError) : ResetPasswordError(error.message)

    /**
     * 加密 key 不可用（[EncryptKeyFailure]）。
     *
     * 文案取自失败原因的 kind.userMessage。
     */
    data class EncryptKeyUnavailable(private val failure: EncryptKeyFailure) :
        ResetPasswordError(failure.kind.userMessage)
}
