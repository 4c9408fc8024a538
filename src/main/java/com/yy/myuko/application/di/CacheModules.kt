package com.yy.myuko.application.di

import com.yy.myuko.business.videodownload.di.VideoDownloaderModule
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.cache.di.CacheDataModule
import com.yy.myuko.shared.domain.cache.di.CacheDomainModule

/**
 * 缓存 Koin 模块：媒体路径、下载 HTTP 客户端、媒体加密、存储管理、视频下载器，
 * 以及缓存 data/domain，依次注入到 [KoinBootDSL.modules]。
 */
public val CacheModules: KoinBootDSL.() -> Unit = {
    modules(
        MediaPathsModule,
        DownloadHttpClientModule,
        MediaCryptoModule,
        StorageManagerModule,
        VideoDownloaderModule,
        CacheDataModule,
        CacheDomainModule,
    )
}
