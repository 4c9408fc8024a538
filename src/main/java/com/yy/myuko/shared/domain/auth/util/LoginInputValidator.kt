/*
 * Declares a login form check and a default one that rejects a blank account or an empty password.
 */
package com.yy.myuko.shared.domain.auth.util

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.auth.error.LoginError
import com.yy.myuko.shared.domain.auth.model.LoginInput

/** 登录表单校验。 */
interface LoginInputValidator {
    fun validate(input: LoginInput): Either<LoginError, Unit>
}

/** 账号（去空白后）与密码都不能为空。 */
class DefaultLoginInputValidator : LoginInputValidator {
    override fun validate(input: LoginInput): Either<LoginError, Unit> = either {
        if (input.account.isBlank()) raise(LoginError.EmptyAccount)
        // The account is tested first. The password uses isEmpty rather than isBlank, so a
        // password of only spaces passes.
        if (input.password.isEmpty()) raise(LoginError.EmptyPassword)
    }
}
