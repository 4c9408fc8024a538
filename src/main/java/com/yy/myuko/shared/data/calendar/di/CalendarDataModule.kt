/*
 * Registers the calendar cache, repository and API as Koin singletons and binds the repository
 * implementation to the domain CalendarRepository interface. The API takes its invoker and auth
 * session through getOrNull, so it is still built when those are not registered.
 */
package com.yy.myuko.shared.data.calendar.di

import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.calendar.api.CalendarApi
import com.yy.myuko.shared.data.calendar.local.CalendarCacheSettings
import com.yy.myuko.shared.data.calendar.repository.CalendarRepositoryImpl
import com.yy.myuko.shared.domain.calendar.CalendarRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val CalendarDataModule = module {
    single { CalendarCacheSettings(get()) }
    single {
        val auth = getOrNull<AuthSessionManager>()   // 鉴权模块未加载时 ownerKey 恒为 null（不缓存）
        // ownerKeyProvider is a lambda, so the owner key comes from the login state at each call
        // rather than once at construction.
        CalendarRepositoryImpl(
            api = get(),
            cache = get(),
            ownerKeyProvider = { auth?.loginState?.value?.let { CalendarCacheSettings.ownerKeyOf(it) } },
        )
    } bind CalendarRepository::class
    single {
        CalendarApi(
            invoker = getOrNull(),
            authSession = getOrNull(),
        )
    }
}
