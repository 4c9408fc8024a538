/*
 * Registers a user as one Either pipeline: it validates the input against the current password
 * policy, fetches an encryption public key, then submits the registration with that key, and the
 * first failing step ends it with a RegisterError.
 */
package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.error.RegisterError
import com.yy.myuko.shared.domain.auth.error.toEncryptKeyFailure
import com.yy.myuko.shared.domain.auth.error.toRegisterError
import com.yy.myuko.shared.domain.auth.model.RegisterInput
import com.yy.myuko.shared.domain.auth.model.RegisterResult
import com.yy.myuko.shared.domain.auth.util.RegisterInputValidator

class RegisterUserUseCase(
    private val repository: AuthRepository,
    private val validator: RegisterInputValidator,
    private val getPasswordPolicyUseCase: GetPasswordPolicyUseCase,
) {
    suspend operator fun invoke(input: RegisterInput): Either<RegisterError, RegisterResult> = either {
        val passwordPolicy = getPasswordPolicyUseCase()
        // A validation failure stops here, so invalid input never triggers a key fetch or a
        // register call.
        validator.validate(input, passwordPolicy).bind()

        val publicKey = repository.getEncryptPublicKey()
            .mapLeft {
                RegisterError.EncryptKeyUnavailable(
                    it.toEncryptKeyFailure("register"),
                )
            }
            .bind()
        // The Right value from register becomes the use case's result.
        repository.register(input, publicKey)
            .mapLeft { it.toRegisterError() }
            .bind()
    }
}
