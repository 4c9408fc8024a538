/*
 * Validates login input, fetches the encryption public key, then calls AuthRepository.login. Each
 * failure becomes a LoginError, and repository errors are mapped by toLoginError by HTTP status
 * and connectivity.
 */
package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.error.LoginError
import com.yy.myuko.shared.domain.auth.error.toEncryptKeyFailure
import com.yy.myuko.shared.domain.auth.model.LoginInput
import com.yy.myuko.shared.domain.auth.model.LoginResult
import com.yy.myuko.shared.domain.auth.util.LoginInputValidator

/**
 * 登录：校验输入、取加密公钥，再用加密后的密码登录。用记住的密码登录时不校验密码框（它是空的）。
 * 会话不在这里保存，由调用方经 ObserveLoginStateUseCase.dispatchSetLoginState 保存。
 */
class LoginUserUseCase(
    private val repository: AuthRepository,
    private val validator: LoginInputValidator,
) {
    suspend operator fun invoke(
        account: String,
        pwd: String,
        usedRememberedCredential: Boolean = false,
    ): Either<LoginError, LoginResult> = either {
        // Only the account is trimmed; the password is passed exactly as entered.
        val input = LoginInput(account = account.trim(), password = pwd)
        // On this path only a blank account is rejected. DefaultLoginInputValidator's
        // empty-password check would otherwise reject the empty field.
        if (usedRememberedCredential) {
            if (input.account.isBlank()) raise(LoginError.EmptyAccount)
        } else {
            validator.validate(input).bind()
        }
        val publicKey = repository.getEncryptPublicKey()
            .mapLeft { LoginError.EncryptKeyUnavailable(it.toEncryptKeyFailure("login")) }
            .bind()
        repository.login(input, publicKey, usedRememberedCredential)
            .mapLeft { it.toLoginError() }
            .bind()
    }
}

/** 404 为账号不存在，400/401 为账号或密码错误，403 为账号不可用，断网为网络错误，其余为通用错误。 */
internal fun DomainError.toLoginError(): LoginError = when {
    // The branches are tried top to bottom. An Http error with code 500, or any non-network error,
    // matches none of them and becomes Generic.
    this is DomainError.Network.Http && code == 404 -> LoginError.UserNotFound
    this is DomainError.Network.Http && (code == 400 || code == 401) -> LoginError.WrongPassword
    // A blank server description is replaced by a fixed default text.
    this is DomainError.Network.Http && code == 403 -> LoginError.AccountUnavailable(description.ifBlank { "账号不可用" })
    this is DomainError.Network.NoConnection -> LoginError.NetworkUnavailable
    else -> LoginError.Generic(toGenericError())
}
