/*
 * Koin module that builds the welfare data layer as singletons: the API, four settings-backed
 * stores and the repository. Membership dependencies are resolved with getOrNull, so the module
 * still works when they are not registered.
 */
package com.yy.myuko.shared.data.welfare.di

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.welfare.WelfareRepositoryImpl
import com.yy.myuko.shared.data.welfare.api.WelfareApi
import com.yy.myuko.shared.data.welfare.local.PendingExchangeSettings
import com.yy.myuko.shared.data.welfare.local.WelfareCacheSettings
import com.yy.myuko.shared.data.welfare.local.WelfarePageCacheSettings
import com.yy.myuko.shared.data.welfare.local.WelfareSignInPromptSettings
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.welfare.PendingExchangeStore
import com.yy.myuko.shared.domain.welfare.SignInPromptStore
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val WelfareDataModule = module {
    // Both constructor arguments may be null when their types are not registered.
    single<WelfareApi> { WelfareApi(getOrNull(), getOrNull()) }
    single<WelfareCacheSettings> { WelfareCacheSettings(get<Settings.Factory>()) }
    single<WelfarePageCacheSettings> { WelfarePageCacheSettings(get<Settings.Factory>()) }
    // One shared instance answers lookups for its own type and for SignInPromptStore, so both see
    // the same stored state.
    single<WelfareSignInPromptSettings> { WelfareSignInPromptSettings(get<Settings.Factory>()) }
        .bind<SignInPromptStore>()
    single<PendingExchangeSettings> { PendingExchangeSettings(get<Settings.Factory>()) }
        .bind<PendingExchangeStore>()
    single<WelfareRepositoryImpl> {
        // Looked up once, when the repository singleton is created; without a bus, the version
        // provider always yields 0L.
        val bus = getOrNull<MembershipEntitlementChangeBus>()
        WelfareRepositoryImpl(
            api = get(),
            cache = get(),
            authSession = getOrNull(),
            pageCache = get<WelfarePageCacheSettings>(),
            membershipVersionProvider = { bus?.revision?.value ?: 0L },
            membershipInvalidationHandler = { getOrNull<MembershipRepository>()?.markCurrentMembershipStale() },
        )
    }.bind<WelfareRepository>()
}
