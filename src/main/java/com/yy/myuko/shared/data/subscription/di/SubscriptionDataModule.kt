/*
 * Registers Koin singletons that build the subscription API and hand it to a repository that is
 * also bound to SubscriptionRepository.
 */
package com.yy.myuko.shared.data.subscription.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.subscription.SubscriptionRepositoryImpl
import com.yy.myuko.shared.data.subscription.api.SubscriptionApi
import com.yy.myuko.shared.domain.subscription.SubscriptionRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val SubscriptionDataModule = module {
    // getOrNull lets the API be built with null arguments when either dependency is unregistered.
    single { SubscriptionApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
    single { SubscriptionRepositoryImpl(get()) } bind SubscriptionRepository::class
}
