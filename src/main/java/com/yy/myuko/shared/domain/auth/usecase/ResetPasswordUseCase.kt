/*
 * Changes a logged-in user's password in order: local checks, policy validation, public key, then
 * the repository call. It stops at the first error. toResetPasswordError maps each
 * PasswordValidationError to its ResetPasswordError counterpart and carries length limits across.
 */
package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.error.PasswordValidationError
import com.yy.myuko.shared.domain.auth.error.ResetPasswordError
import com.yy.myuko.shared.domain.auth.error.toEncryptKeyFailure
import com.yy.myuko.shared.domain.auth.util.PasswordValidator

/**
 * 已登录时修改密码：校验三个输入与密码规则，加密后提交。成功后记住的旧密码作废（清除）。
 */
class ResetPasswordUseCase(
    private val repository: AuthRepository,
    private val getPasswordPolicyUseCase: GetPasswordPolicyUseCase,
    private val rememberedCredentialStore: RememberedCredentialStore,
) {
    suspend operator fun invoke(
        oldPassword: String,
        newPassword: String,
        ensurePassword: String,
    ): Either<ResetPasswordError, Unit> = either {
        if (oldPassword.isEmpty()) raise(ResetPasswordError.EmptyOldPassword)
        if (newPassword.isEmpty()) raise(ResetPasswordError.EmptyPassword)
        if (ensurePassword.isEmpty()) raise(ResetPasswordError.EmptyConfirmPassword)
        if (newPassword != ensurePassword) raise(ResetPasswordError.PasswordMismatch)
        // Mismatch is checked before sameness. So new "a1", confirm "a2" and old "a1" gives
        // PasswordMismatch, not SameAsOldPassword.
        if (newPassword == oldPassword) raise(ResetPasswordError.SameAsOldPassword)
        // Policy validation runs only on the new password; the old one is checked only for
        // emptiness.
        PasswordValidator.validate(newPassword, getPasswordPolicyUseCase()).mapLeft { it.toResetPasswordError() }.bind()
        val publicKey = repository.getEncryptPublicKey()
            .mapLeft { ResetPasswordError.EncryptKeyUnavailable(it.toEncryptKeyFailure("resetPassword")) }
            .bind()
        repository.changePassword(oldPassword, newPassword, publicKey)
            .mapLeft { ResetPasswordError.Generic(it.toGenericError()) }
            .bind()
        // Reached only after changePassword succeeds, so a failed change keeps the remembered
        // password. The remembered account always stays.
        rememberedCredentialStore.clearPassword()
    }
}

/**
 * The when is exhaustive over the sealed interface. Adding a PasswordValidationError kind stops
 * compilation here until that kind is mapped.
 */
fun PasswordValidationError.toResetPasswordError(): ResetPasswordError = when (this) {
    is PasswordValidationError.TooShort -> ResetPasswordError.PasswordTooShort(minLength)
    is PasswordValidationError.TooLong -> ResetPasswordError.PasswordTooLong(maxLength)
    PasswordValidationError.ContainsSpace -> ResetPasswordError.PasswordContainsSpace
    PasswordValidationError.MissingLetter -> ResetPasswordError.PasswordMissingLetter
    PasswordValidationError.MissingNumber -> ResetPasswordError.PasswordMissingNumber
    PasswordValidationError.MissingSpecial -> ResetPasswordError.PasswordMissingSpecial
}
