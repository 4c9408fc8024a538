/*
 * Caches the last successful user status together with the login state it was fetched under.
 */
package com.yy.myuko.shared.domain.auth.usecase

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.model.UserStatus

/** 用户状态：同一登录会话内缓存成功的结果，[invalidate] 后下次重新请求。 */
class GetUserStatusUseCase(private val repository: AuthRepository) {
    @Volatile
    private var cached: Pair<LoginState, UserStatus>? = null

    suspend operator fun invoke(): Either<DomainError, UserStatus> {
        val session = repository.loginState.value
        // The cache is used only while the current loginState value equals the stored one, so any
        // change of that value forces a new request.
        cached?.takeIf { it.first == session }?.let { return it.second.right() }
        // Only Right results are stored; a failure leaves the previous cache untouched.
        return repository.getUserStatus().onRight { cached = session to it }
    }

    fun invalidate() {
        cached = null
    }
}
