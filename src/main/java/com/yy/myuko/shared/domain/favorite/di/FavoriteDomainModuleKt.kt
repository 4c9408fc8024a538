/*
 * Registers one Koin singleton per favorite use case, resolving their repositories from the
 * container. Required dependencies use get, so resolution fails if they are not declared. The sync
 * coordinator, local cache and engagement count repository use getOrNull, so the use cases receive
 * null when no loaded module provides them. Each single is built on first request and then reused.
 */
package com.yy.myuko.shared.domain.favorite.di

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.favorite.usecase.BatchUnfavoriteUseCase
import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteListUseCase
import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteStatusUseCase
import com.yy.myuko.shared.domain.favorite.usecase.ResolveFavoriteEntryUseCase
import com.yy.myuko.shared.domain.favorite.usecase.ToggleFavoriteUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository

import org.koin.dsl.module

/** 收藏域依赖注入模块：提供与收藏相关的用例对象。 */
val FavoriteDomainModule =
    module {
        // Toggle and batch unfavorite take the same five dependencies, passed positionally, so
        // their order must match each constructor's parameter order.
        single {
            ToggleFavoriteUseCase(
                get<FavoriteRepository>(),
                get<AuthRepository>(),
                getOrNull<FavoriteSyncCoordinator>(),
                getOrNull<FavoriteLocalCache>(),
                getOrNull<EngagementCountRepository>(),
            )
        }
        single { GetFavoriteStatusUseCase(get<FavoriteRepository>(), get<AuthRepository>()) }
        // The list use case gets only the optional local cache, without the sync coordinator or
        // count repository.
        single { GetFavoriteListUseCase(get<FavoriteRepository>(), get<AuthRepository>(), getOrNull<FavoriteLocalCache>()) }
        single {
            BatchUnfavoriteUseCase(
                get<FavoriteRepository>(),
                get<AuthRepository>(),
                getOrNull<FavoriteSyncCoordinator>(),
                getOrNull<FavoriteLocalCache>(),
                getOrNull<EngagementCountRepository>(),
            )
        }
        // This use case depends on play history alone, not on favorites or auth.
        single { ResolveFavoriteEntryUseCase(get<PlayHistoryRepository>()) }
    }
