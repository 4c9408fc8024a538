/*
 * Binds an email through UserAuthApi using the trimmed email and captcha. A response with success
 * false becomes an HTTP 400 error that carries the server message.
 */
package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.domain.auth.AuthRepository

/** 用邮箱验证码绑定邮箱；成功后刷新用户资料（是否还需绑定邮箱随之更新）。 */
class BindingEmailUseCase(
    private val userAuthApi: UserAuthApi,
    private val authRepository: AuthRepository?,
) {
    /**
     * The profile refresh runs only on success and is skipped when authRepository is null. Its
     * result is ignored, so a failed refresh does not change the returned Right.
     */
    suspend operator fun invoke(email: String, captcha: String): Either<DomainError, Unit> =
        userAuthApi.bindEmail(email.trim(), captcha.trim())
            .flatMap { if (it.success) Unit.right() else DomainError.Network.Http(400, it.message).left() }
            .onRight { authRepository?.refreshUserProfile() }
}
