/*
 * Declares the Koin singletons for the home data layer: the remote API bound as its data source,
 * the first-screen snapshot holder, the repository built from those plus the cache DAO, the Coil
 * category image prewarmer, and the content cache manager. Each instance is created once, on first
 * resolution. The API, repository, prewarmer and cache manager are also bound to their interfaces,
 * so consumers can resolve HomeRemoteDataSource, HomeRepository, CategoryImagePrewarmer or
 * ContentCacheManager instead of the implementations.
 */
package com.yy.myuko.shared.data.home.di

import android.content.Context
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.io.ClearableCache
import com.yy.myuko.core.system.files
import com.yy.myuko.feature.videoplayer.prefetch.VideoCacheCleaner
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cache.CoilImageCacheBucket
import com.yy.myuko.shared.data.cache.ContentCacheManagerImpl
import com.yy.myuko.shared.data.cache.FileCacheBucket
import com.yy.myuko.shared.data.cache.KernelCacheBucket
import com.yy.myuko.shared.data.cache.VideoCacheBucket
import com.yy.myuko.shared.data.home.CoilCategoryImagePrewarmer
import com.yy.myuko.shared.data.home.api.HomeApi
import com.yy.myuko.shared.data.home.api.HomeRemoteDataSource
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.data.home.local.HomeFirstScreenSnapshots
import com.yy.myuko.shared.data.home.repository.HomeRepositoryImpl
import com.yy.myuko.shared.domain.cache.ContentCacheManager
import com.yy.myuko.shared.domain.home.CategoryImagePrewarmer
import com.yy.myuko.shared.domain.home.repository.HomeRepository
import com.yy.myuko.shared.presentation.app.contentImageDiskCacheDirectory
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * HomeCacheDao, VideoCacheCleaner and Context are not declared here, so they must be registered
 * elsewhere in the Koin graph; get fails at resolution if they are absent.
 */
val HomeDataModule = module {
    // [SemanticInvoker] 与 [AuthSessionManager] 均为可选依赖；绑定 [HomeRemoteDataSource]，仓储只依赖该接口。
    single { HomeApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) } bind HomeRemoteDataSource::class
    // 首屏快照簿。
    single { HomeFirstScreenSnapshots() }
    single {
        // Snapshots resolve with getOrNull, so a missing binding passes null. The data source
        // HomeCacheDao uses get, so resolution fails if it is unbound.
        HomeRepositoryImpl(
            homeRemoteDataSource = get<HomeRemoteDataSource>(),
            homeCacheDao = get<HomeCacheDao>(),
            homeFirstScreenSnapshots = getOrNull<HomeFirstScreenSnapshots>(),
        )
    } bind HomeRepository::class
    // Coil 分类图片预取器。
    single { CoilCategoryImagePrewarmer(get<Context>()) } bind CategoryImagePrewarmer::class
    // 内容磁盘缓存清理：桶清单集中装配，复用已有单例。
    single {
        // cacheDir is shared as the root of the plaintext blob, kernel and P2P buckets, and is the
        // base for the Coil image disk cache directory.
        val files = get<Context>().files
        val cacheDir = files.cacheDir
        // One VideoCacheCleaner instance backs both video buckets, the kernel bucket and the
        // hasActivePlayback check.
        val videoCleaner: VideoCacheCleaner = get()
        // The list holds six buckets, and the two video buckets differ only by id (prefetch versus
        // playback). hasActivePlayback is passed as a function reference, so it is evaluated each
        // time the manager calls it, not once at construction.
        ContentCacheManagerImpl(
            buckets = listOf(
                FileCacheBucket(
                    id = ClearableCache.BLOB_PLAINTEXT,
                    root = cacheDir,
                ),
                VideoCacheBucket(
                    videoCleaner = videoCleaner,
                    id = ClearableCache.VIDEO_PREFETCH,
                ),
                VideoCacheBucket(
                    videoCleaner = videoCleaner,
                    id = ClearableCache.VIDEO_PLAYBACK,
                ),
                KernelCacheBucket(cacheRoot = cacheDir, videoCleaner = videoCleaner),
                FileCacheBucket(
                    id = ClearableCache.P2P_ENGINE,
                    root = cacheDir,
                ),
                CoilImageCacheBucket(
                    context = get<Context>(),
                    diskCacheDir = contentImageDiskCacheDirectory(cacheDir),
                ),
            ),
            hasActivePlayback = videoCleaner::hasActivePlayback,
        )
    } bind ContentCacheManager::class
}
