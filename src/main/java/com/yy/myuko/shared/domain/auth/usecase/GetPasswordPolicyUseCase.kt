/*
 * Fetches the password policy through AuthRepository and keeps the last successful result in one
 * field.
 */
package com.yy.myuko.shared.domain.auth.usecase

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy

/**
 * 密码规则：首次（或 [forceRefresh]）从服务端取并缓存；取失败时沿用已缓存的规则，从未取到则用
 * [PasswordPolicy.Default]。
 */
class GetPasswordPolicyUseCase(
    private val repository: AuthRepository,
) {
    /**
     * Written only on a successful fetch, so a failed fetch never replaces a good policy. Volatile
     * makes the written policy visible to other threads.
     */
    @Volatile
    private var cached: PasswordPolicy? = null

    suspend operator fun invoke(forceRefresh: Boolean = false): PasswordPolicy {
        cached?.takeUnless { forceRefresh }?.let { return it }
        return repository.getPasswordPolicy().fold(
            ifLeft = { cached ?: PasswordPolicy.Default },
            ifRight = { policy -> policy.also { cached = it } },
        )
    }
}
