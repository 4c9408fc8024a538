/*
 * Koin module that registers the favorite data layer as singletons: API client, a named
 * raw-response cache, repository, sync coordinator, local cache and follow update checker.
 * AuthSessionManager is looked up with getOrNull, so these bindings still resolve when no session
 * manager is registered.
 */
package com.yy.myuko.shared.data.favorite.di

import com.yy.myuko.shared.data.account.accountOwnerKeyProvider
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.rawCacheOwnerKeyProvider
import com.yy.myuko.shared.data.favorite.FavoriteRepositoryImpl
import com.yy.myuko.shared.data.favorite.FavoriteSyncCoordinatorImpl
import com.yy.myuko.shared.data.favorite.api.FavoriteApi
import com.yy.myuko.shared.data.favorite.local.FavoriteLocalStore
import com.yy.myuko.shared.data.follow.FollowNotifyPromptSettingsStore
import com.yy.myuko.shared.data.follow.FollowSnapshotSettingsStore
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.follow.FollowNotifyPromptStore
import com.yy.myuko.shared.domain.follow.FollowUpdateChecker
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val FavoriteDataModule = module {
    single { FavoriteApi(getOrNull(), getOrNull()) }
    single<FollowNotifyPromptStore> { FollowNotifyPromptSettingsStore(get()) }
    // The qualifier and the cache's own key are the same string, and the repository below must
    // request it by this exact qualifier.
    single(named("rawCacheFavoriteList")) { RawResponseCache(get(), "rawCacheFavoriteList") }
    single {
        // The repository's raw cache gets its owner key from rawCacheOwnerKeyProvider, while the
        // local store and update checker use accountOwnerKeyProvider.
        FavoriteRepositoryImpl(
            get(),
            get(named("rawCacheFavoriteList")),
            rawCacheOwnerKeyProvider(getOrNull<AuthSessionManager>()),
        )
    } bind FavoriteRepository::class
    // singleOf fills every constructor parameter from the container.
    singleOf(::FavoriteSyncCoordinatorImpl) bind FavoriteSyncCoordinator::class
    single<FavoriteLocalCache> { FavoriteLocalStore(get(), accountOwnerKeyProvider(getOrNull<AuthSessionManager>())) }
    single<FollowUpdateChecker> {
        // The snapshot store is created inline rather than registered, so only this checker
        // instance holds it.
        FollowUpdateChecker(
            repository = get(),
            snapshotStore = FollowSnapshotSettingsStore(get()),
            accountOwnerKeyProvider = accountOwnerKeyProvider(getOrNull<AuthSessionManager>()),
            updateKeyFilter = ::followUpdateKeyFilter,
        )
    }
}
