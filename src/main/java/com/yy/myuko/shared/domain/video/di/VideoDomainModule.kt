/*
 * Registers the video-detail use cases as Koin singletons, each built once from dependencies
 * resolved in the same container; other modules must supply the required ones, such as
 * VideoRepository, or resolution fails when the use case is first requested.
 */
package com.yy.myuko.shared.domain.video.di

import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalCachedPlayersUseCase
import com.yy.myuko.shared.domain.category.usecase.GetFilmFilterUseCase
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.review.repository.ReviewRepository
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.usecase.LoadVideoDetailWithPlayersUseCase
import com.yy.myuko.shared.domain.video.usecase.RefreshVideoDetailScoreUseCase
import com.yy.myuko.shared.domain.video.usecase.ResolveVideoStyleTagsUseCase
import org.koin.core.module.Module
import org.koin.core.module.dsl.onOptions
import org.koin.dsl.module

/**
 * Video domain 模块 - 视频详情加载与相关用例
 */
val VideoDomainModule: Module = module {
    single {
        // The snapshot repository is passed as null when none is registered, and a missing
        // download guard falls back to DownloadIdentityGuard.None.
        LoadVideoDetailWithPlayersUseCase(
            get<VideoRepository>(),
            get<GetLocalCachedPlayersUseCase>(),
            get<CachedPlayRepository>(),
            get<NetworkReachability>(),
            get<MediaLibraryRepository>(),
            getOrNull<VideoDetailSnapshotRepository>(),
            getOrNull<DownloadIdentityGuard>() ?: DownloadIdentityGuard.None,
        )
    }
    single {
        // ReviewRepository is optional, so this use case receives null when no review repository
        // is registered.
        RefreshVideoDetailScoreUseCase(
            get<VideoRepository>(),
            getOrNull<ReviewRepository>(),
        )
    }
    // Needs a GetFilmFilterUseCase registered in some loaded module.
    single { ResolveVideoStyleTagsUseCase(get<GetFilmFilterUseCase>()) }.onOptions()
}
