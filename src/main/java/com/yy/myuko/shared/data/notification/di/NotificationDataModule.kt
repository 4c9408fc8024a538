/*
 * Koin module declaring singletons for the notification API, a named raw response cache, and a
 * repository built from both.
 */
package com.yy.myuko.shared.data.notification.di

import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.rawCacheOwnerKeyProvider
import com.yy.myuko.shared.data.notification.NotificationRepositoryImpl
import com.yy.myuko.shared.data.notification.api.NotificationApi
import com.yy.myuko.shared.domain.notification.NotificationRepository
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val NotificationDataModule = module {
    single {
        // getOrNull passes null rather than failing when the invoker or session manager is not
        // registered.
        NotificationApi(
            invoker = getOrNull(),
            authSessionManager = getOrNull(),
        )
    }
    // This qualifier must match the lookup in the repository definition below.
    single(named("rawCacheNotification")) {
        RawResponseCache(
            factory = get(),
            fileName = "rawCacheNotification",
        )
    }
    // bind also resolves NotificationRepository requests to this same instance.
    single {
        NotificationRepositoryImpl(
            api = get(),
            rawCache = get(named("rawCacheNotification")),
            cacheKeyProvider = rawCacheOwnerKeyProvider(getOrNull()),
        )
    } bind NotificationRepository::class
}
