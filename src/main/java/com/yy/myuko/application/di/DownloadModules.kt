package com.yy.myuko.application.di

import android.content.Context
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.download.di.DownloadDataModule
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.download.di.DownloadDomainModule
import org.koin.dsl.onClose

/**
 * Download 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层，
 * 另外注册 DownloadNetworkMonitor（网络状态监控），关闭时释放。
 */
val DownloadModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        DownloadDomainModule,
        // Data 层
        DownloadDataModule,
    )

    module {
        // Releases the monitor when Koin closes it; the instance may be null if it was never
        // created.
        single { DownloadNetworkMonitor(get<Context>()) }.onClose { it?.close() }
    }
}
