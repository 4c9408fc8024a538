/*
 * Resets a forgotten password in three stages: local checks, then the public key, then the
 * repository call. The either block stops at the first raised error, so later stages never run.
 */
package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.error.ResetPasswordError
import com.yy.myuko.shared.domain.auth.error.toEncryptKeyFailure
import com.yy.myuko.shared.domain.auth.model.ForgetPasswordInput
import com.yy.myuko.shared.domain.auth.util.PasswordValidator

/** 找回密码：校验邮箱、验证码与新密码，加密后用邮箱验证码重设。 */
class ForgetPasswordUseCase(
    private val repository: AuthRepository,
    private val getPasswordPolicyUseCase: GetPasswordPolicyUseCase,
) {
    suspend operator fun invoke(input: ForgetPasswordInput): Either<ResetPasswordError, Unit> = either {
        if (input.email.isBlank()) raise(ResetPasswordError.EmptyEmail)
        if (input.verifyCode.isBlank()) raise(ResetPasswordError.EmptyVerifyCode)
        // Email and code are tested with isBlank, but both passwords with isEmpty. So a password
        // made only of spaces passes here and is left to PasswordValidator.
        if (input.password.isEmpty()) raise(ResetPasswordError.EmptyPassword)
        if (input.confirmPassword.isEmpty()) raise(ResetPasswordError.EmptyConfirmPassword)
        if (input.password != input.confirmPassword) raise(ResetPasswordError.PasswordMismatch)
        // GetPasswordPolicyUseCase falls back to a cached or default policy, so this step always
        // has a policy to check against. Only the password's content can fail it.
        PasswordValidator.validate(input.password, getPasswordPolicyUseCase()).mapLeft { it.toResetPasswordError() }.bind()
        val publicKey = repository.getEncryptPublicKey()
            .mapLeft { ResetPasswordError.EncryptKeyUnavailable(it.toEncryptKeyFailure("forgetPassword")) }
            .bind()
        // Only email and code are trimmed before sending; the password goes out exactly as typed.
        repository.forgetPassword(input.copy(email = input.email.trim(), verifyCode = input.verifyCode.trim()), publicKey)
            .mapLeft { ResetPasswordError.Generic(it.toGenericError()) }
            .bind()
    }
}
