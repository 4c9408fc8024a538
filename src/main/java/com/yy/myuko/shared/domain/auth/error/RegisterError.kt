package com.yy.myuko.shared.domain.auth.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 注册场景的领域错误类型。
 *
 * 服务端错误 → 领域 case 的映射由 [DomainError.toRegisterError] 完成。
 * 密码规则（长度/空格/字母/数字/特殊字符）由 [toRegisterError]（PasswordValidationError 重载）
 * 映射为对应 case。
 *
 * @property message 用户可读文案；UI 可直接渲染
 */
sealed class RegisterError(val message: String) {
    /** 邮箱为空 */
    object EmptyEmail : RegisterError("请输入邮箱")

    /** 密码为空 */
    object EmptyPassword : RegisterError("请输入密码")

    /** 确认密码为空 */
    object EmptyConfirmPassword : RegisterError("请输入确认密码")

    /** 两次密码不一致 */
    object PasswordMismatch : RegisterError("两次输入的密码不一致")

    /** 验证码为空 */
    object EmptyCaptcha : RegisterError("请输入邮箱验证码")

    /** 验证码错误或过期；传入空文案时使用默认提示 */
    class InvalidCaptcha(message: String) :
        RegisterError(message.ifEmpty { "验证码不对，请核对后再输入" })

    /** 邮箱已注册 */
    object EmailAlreadyRegistered : RegisterError("该邮箱已注册，请直接登录或找回密码")

    /** 邀请码不对或已用完 */
    object InvalidInviteCode : RegisterError("邀请码不对或已用完，可不填直接注册")

    /** 密码长度不能小于 [min] 位 */
    data class PasswordTooShort(private val min: Int) : RegisterError("密码长度不能小于${min}位")

    /** 密码长度不能超过 [max] 位 */
    data class PasswordTooLong(private val max: Int) : RegisterError("密码长度不能超过${max}位")

    /** 密码不能包含空格 */
    object PasswordContainsSpace : RegisterError("密码不能包含空格")

    /** 密码缺少字母 */
    object PasswordMissingLetter : RegisterError("密码必须包含字母")

    /** 密码缺少数字 */
    object PasswordMissingNumber : RegisterError("密码必须包含数字")

    /** 密码缺少特殊字符 */
    object PasswordMissingSpecial : RegisterError("密码必须包含特殊字符")

    /** 通用错误（包装统一的领域错误） */
    data class Generic(val error: GenericError) : RegisterError(error.message)

    /**
     * 加密 key 不可用（[EncryptKeyFailure]）。
     *
     * 文案取自失败原因的 kind.userMessage。
     */
    data class EncryptKeyUnavailable(private val failure: EncryptKeyFailure) :
        RegisterError(failure.kind.userMessage)
}
