package com.yy.myuko.shared.domain.membership.usecase

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.error.MembershipError
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog

/**
 * The membership catalog (levels, colours, benefits). A catalog the server has confirmed is
 * reused unless [forceRefresh]; otherwise it is fetched again.
 */
class GetMembershipCatalogUseCase(private val repository: MembershipRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false): Either<MembershipError, MembershipCatalog> {
        val cached = repository.catalog.value
        if (!forceRefresh && cached != null && repository.isCatalogServerConfirmed()) return cached.right()
        return repository.refreshCatalog()
    }
}
