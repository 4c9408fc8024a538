/*
 * Provides a single DownloadHttpClient backed by its own PlatformHttpClient with the HttpTimeout
 * plugin. Long transfers may run up to the whole-request limit, while connection setup or a silent
 * socket fails much sooner.
 */
package com.yy.myuko.application.di

import com.yy.myuko.business.videodownload.DownloadHttpClient
import com.yy.myuko.component.ktor.PlatformHttpClient
import io.ktor.client.plugins.HttpTimeout
import org.koin.dsl.module

/**
 * 下载功能独立 HttpClient
 *
 * 超时参数：
 * - requestTimeoutMillis=1800000 (30min)：整体请求超时
 * - connectTimeoutMillis=30s：连接超时
 * - socketTimeoutMillis=60s：Socket 无数据超时
 * - expectSuccess=false：不校验响应状态码
 */
val DownloadHttpClientModule =
    module {
        single {
            DownloadHttpClient(
                PlatformHttpClient {
                    install(HttpTimeout) {
                        requestTimeoutMillis = 1_800_000L
                        connectTimeoutMillis = 30_000L
                        socketTimeoutMillis = 60_000L
                    }
                    // Non-2xx responses come back as ordinary responses instead of raising Ktor's
                    // response exceptions.
                    expectSuccess = false
                },
            )
        }
    }
