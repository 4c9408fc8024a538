/*
 * Declares a register form check against a PasswordPolicy and a default one that raises the first
 * broken rule as a RegisterError.
 */
package com.yy.myuko.shared.domain.auth.util

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.auth.error.RegisterError
import com.yy.myuko.shared.domain.auth.error.toRegisterError
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.domain.auth.model.RegisterInput

/** 注册表单校验。 */
interface RegisterInputValidator {
    fun validate(input: RegisterInput, policy: PasswordPolicy): Either<RegisterError, Unit>
}

/**
 * 依次检查：邮箱、验证码、密码非空，密码规则（[PasswordValidator]），确认密码非空且一致；返回第一条违规。
 */
class DefaultRegisterInputValidator : RegisterInputValidator {
    override fun validate(input: RegisterInput, policy: PasswordPolicy): Either<RegisterError, Unit> = either {
        if (input.email.isBlank()) raise(RegisterError.EmptyEmail)
        if (input.captcha.isBlank()) raise(RegisterError.EmptyCaptcha)
        if (input.password.isEmpty()) raise(RegisterError.EmptyPassword)
        // Policy checks run before the confirmation checks. So a weak password with an empty
        // confirmation reports the policy error, not EmptyConfirmPassword.
        PasswordValidator.validate(input.password, policy).mapLeft { it.toRegisterError() }.bind()
        if (input.confirmPassword.isEmpty()) raise(RegisterError.EmptyConfirmPassword)
        // Both passwords are compared exactly as typed, with no trimming.
        if (input.confirmPassword != input.password) raise(RegisterError.PasswordMismatch)
    }
}
