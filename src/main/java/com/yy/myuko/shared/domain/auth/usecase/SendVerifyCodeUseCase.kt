package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.error.SendVerifyCodeError
import com.yy.myuko.shared.domain.auth.error.toSendVerifyCodeError
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.SendVerifyCodeResult

/**
 * 发送验证码 UseCase。
 *
 * 1. 校验 email 非空
 * 2. 调用仓库发验证码
 * 3. Left(DomainError) → 按 [CodeType] 映射为更具体的 [SendVerifyCodeError]
 */
class SendVerifyCodeUseCase(private val repository: AuthRepository) {

    /**
     * @param email 邮箱
     * @param type 验证码用途（默认注册）
     * @param extra 可选附加参数，默认 null
     */
    suspend operator fun invoke(
        email: String,
        type: CodeType = CodeType.Register,
        extra: String? = null,
    ): Either<SendVerifyCodeError, SendVerifyCodeResult> = either {
        // A blank email, including one of only whitespace, raises EmptyEmail before any repository
        // call.
        if (email.isBlank()) raise(SendVerifyCodeError.EmptyEmail)
        // Errors are mapped with the same type, so one failure can become a different
        // SendVerifyCodeError per purpose.
        repository.sendVerifyCode(email, type, extra)
            .mapLeft { it.toSendVerifyCodeError(type) }
            .bind()
    }
}
