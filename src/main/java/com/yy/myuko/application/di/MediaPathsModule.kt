package com.yy.myuko.application.di

import android.content.Context

import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.system.PlatformFiles
import com.yy.myuko.core.system.files

import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * 媒体模块的 Android 平台路径装配（命名 `videoBaseDownloadDir` 的单例）。
 *
 * 使用默认的媒体缓存根目录，首次获取时确保目录已创建。
 */
val MediaPathsModule = module {
    single<Path>(named("videoBaseDownloadDir")) {
        get<Context>().files.defaultBaseMediaCacheDir.also { SystemFileSystem.createDirectories(it) }
    }
}

/** The default root of the media cache: `media` under the cache directory. */
internal val PlatformFiles.defaultBaseMediaCacheDir: Path
    get() = cacheDir.resolve("media").path
