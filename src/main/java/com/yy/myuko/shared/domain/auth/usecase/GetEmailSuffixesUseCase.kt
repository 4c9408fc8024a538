/*
 * Forwards to AuthRepository.getEmailSuffixes and returns its Either unchanged, with no caching.
 */
package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.AuthRepository

/** 注册页支持的邮箱后缀（如 "@gmail.com"）。 */
class GetEmailSuffixesUseCase(private val repository: AuthRepository) {
    suspend operator fun invoke(): Either<DomainError, List<String>> = repository.getEmailSuffixes()
}
