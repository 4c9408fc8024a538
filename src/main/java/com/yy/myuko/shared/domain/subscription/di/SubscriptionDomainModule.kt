/*
 * Registers both subscription use cases as Koin singletons, each resolving SubscriptionRepository
 * from the graph, so a binding for it must be loaded too.
 */
package com.yy.myuko.shared.domain.subscription.di

import com.yy.myuko.shared.domain.subscription.SubscriptionRepository
import com.yy.myuko.shared.domain.subscription.usecase.GetMySubscriptionsUseCase
import com.yy.myuko.shared.domain.subscription.usecase.ToggleSubscriptionUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

val SubscriptionDomainModule: Module = module {
    single { GetMySubscriptionsUseCase(get<SubscriptionRepository>()) }
    single { ToggleSubscriptionUseCase(get<SubscriptionRepository>()) }
}
