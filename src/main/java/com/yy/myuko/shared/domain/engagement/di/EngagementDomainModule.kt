/*
 * Registers the video-detail engagement use case in Koin as one shared instance, built from
 * dependencies resolved from the same container.
 */
package com.yy.myuko.shared.domain.engagement.di

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.engagement.usecase.GetVideoDetailEngagementUseCase
import com.yy.myuko.shared.domain.episode.EpisodeLikeRepository
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import org.koin.dsl.module

val EngagementDomainModule = module {
    // Koin's get fails when a type is unregistered, but getOrNull passes null, so the favorite
    // local cache is optional.
    single { GetVideoDetailEngagementUseCase(get<EngagementCountRepository>(), get<EpisodeLikeRepository>(), get<FavoriteRepository>(), get<AuthRepository>(), getOrNull<FavoriteLocalCache>()) }
}
