/*
 * Binds the prefetch and cache-cleaning interfaces to their Android implementations as Koin
 * singletons, so every injection site shares one instance.
 */
package com.yy.myuko.feature.videoplayer.orchestrator.di

import com.yy.myuko.feature.videoplayer.prefetch.AndroidPrefetcher
import com.yy.myuko.feature.videoplayer.prefetch.AndroidVideoCacheCleaner
import com.yy.myuko.feature.videoplayer.prefetch.Prefetcher
import com.yy.myuko.feature.videoplayer.prefetch.VideoCacheCleaner
import org.koin.dsl.module

/**
 * 播放编排 module：预取器（起播前预读分集开头）与视频缓存清理器，均为单例，共用进程级视频缓存。
 */
val OrchestratorModule = module {
    // get() resolves the constructor argument by type from the Koin graph when the singleton is
    // first created.
    single<Prefetcher> { AndroidPrefetcher(get()) }
    single<VideoCacheCleaner> { AndroidVideoCacheCleaner(get()) }
}
