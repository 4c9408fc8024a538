package com.yy.myuko.shared.domain.membership.di

import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import com.yy.myuko.shared.domain.membership.usecase.ObserveMembershipEntitlementChangesUseCase
import com.yy.myuko.shared.domain.membership.usecase.RefreshMembershipUseCase
import org.koin.dsl.module

/** The membership domain: the entitlement change bus (one for the app) and the use cases on it. */
val membershipDomainModule = module {
    single { MembershipEntitlementChangeBus() }
    single { GetMembershipCatalogUseCase(get()) }
    single { ObserveMembershipEntitlementChangesUseCase(get()) }
    single { RefreshMembershipUseCase(get(), get(), getOrNull()) }
}
