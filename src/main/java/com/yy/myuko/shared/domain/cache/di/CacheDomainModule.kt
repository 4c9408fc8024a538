/*
 * Registers the cache use cases as Koin singletons, each wired to the cache repository,
 * watch-state repository, download DAO, download controller or download manager it needs. Deleting
 * downloaded episodes runs on its own IO coroutine scope, bound under a private qualifier and
 * cancelled when the container closes. Orphan-file pruning gets the video download directory as a
 * Path bound under another name, so that binding must exist in the graph.
 */
package com.yy.myuko.shared.domain.cache.di

import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.DeleteCachedEpisodeUseCase
import com.yy.myuko.shared.domain.cache.usecase.DeleteDownloadedEpisodesUseCase
import com.yy.myuko.shared.domain.cache.usecase.FindOfflineCachedPlayerUseCase
import com.yy.myuko.shared.domain.cache.usecase.GetLocalCachedPlayersUseCase
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.cache.usecase.LoadDownloadedEpisodeDetailsUseCase
import com.yy.myuko.shared.domain.cache.usecase.ObserveEpisodeWatchStatesUseCase
import com.yy.myuko.shared.domain.cache.usecase.PruneMissingCachesUseCase
import com.yy.myuko.shared.domain.cache.usecase.PruneOrphanFilesUseCase
import com.yy.myuko.shared.domain.cache.usecase.SaveEpisodeWatchStateUseCase
import com.yy.myuko.shared.domain.download.usecase.DownloadTaskController
import com.yy.myuko.shared.domain.playback.repository.EpisodeWatchStateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.io.files.Path
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The qualifier keeps this scope apart from any unqualified CoroutineScope binding, and the
 * declaration and its lookup must both use it.
 */
private val cacheDeleteScope = named("cacheDeleteScope")

/**
 * 缓存读写与清理业务模块（domain 层）。
 *
 * GetLocal*、FindOffline* 类 use case 只依赖仓库。
 */
val CacheDomainModule = module {
    single { GetLocalCachedPlayersUseCase(get<CachedPlayRepository>()) }
    single { GetLocalEpisodeCacheUseCase(get<CachedPlayRepository>()) }
    single { FindOfflineCachedPlayerUseCase(get<CachedPlayRepository>()) }

    single { DeleteCachedEpisodeUseCase(get<DownloadTaskController>()) }
    single<CoroutineScope>(cacheDeleteScope) {
        // SupervisorJob lets one failed delete job fail alone without cancelling the scope or its
        // sibling jobs; Dispatchers.IO suits database and file work.
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }.apply {
        // Closing Koin cancels the scope, which stops delete jobs still running.
        onClose { it?.cancel() }
    }
    single {
        DeleteDownloadedEpisodesUseCase(
            get<VideoDownloadDao>(),
            get<DownloadTaskController>(),
            get<CoroutineScope>(cacheDeleteScope),
        )
    }
    single {
        LoadDownloadedEpisodeDetailsUseCase(
            get<CachedPlayRepository>(),
            get<EpisodeWatchStateRepository>(),
        )
    }
    single { ObserveEpisodeWatchStatesUseCase(get<EpisodeWatchStateRepository>()) }
    single {
        SaveEpisodeWatchStateUseCase(
            get<CachedPlayRepository>(),
            get<EpisodeWatchStateRepository>(),
        )
    }
    single {
        PruneMissingCachesUseCase(
            get<VideoDownloadDao>(),
            get<VideoDownloadManager>(),
        )
    }
    single {
        // The Path is found by its name, so an unqualified Path binding would not match here.
        PruneOrphanFilesUseCase(
            get<VideoDownloadDao>(),
            get<Path>(named("videoBaseDownloadDir")),
        )
    }
}
