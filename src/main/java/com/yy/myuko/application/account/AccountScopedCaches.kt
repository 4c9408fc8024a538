package com.yy.myuko.application.account

import com.yy.myuko.shared.data.account.AccountScopedCacheRegistry
import com.yy.myuko.shared.domain.membership.MembershipRepository
import org.koin.core.Koin

/** The account-bound caches the app clears when another account logs in: the current membership. */
internal fun registerAccountScopedCaches(registry: AccountScopedCacheRegistry, koin: Koin) {
    koin.scopeRegistry.rootScope.getOrNull<MembershipRepository>()?.let { repository ->
        registry.register("membership") { repository.clearCurrentMembership() }
    }
}
