/*
 * Wires the crash-reporting data layer into Koin: an API client, file stores for reports and
 * throttle state, a throttle config source, the repository and the environment provider.
 * Network-side dependencies are resolved with getOrNull, so these singles can still be created
 * when those dependencies are not registered.
 */
package com.yy.myuko.shared.data.crash.di

import android.content.Context
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.system.files
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.crash.api.CrashReportApi
import com.yy.myuko.shared.data.crash.local.CrashReportFileStore
import com.yy.myuko.shared.data.crash.local.CrashThrottleFileStore
import com.yy.myuko.shared.data.crash.platform.PlatformCrashEnvironmentProvider
import com.yy.myuko.shared.data.crash.repository.CrashReportRepositoryImpl
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.CrashThrottleConfigSource
import com.yy.myuko.shared.domain.crash.CrashThrottleStore
import com.yy.myuko.shared.domain.crash.model.CrashEnvironmentProvider
import org.koin.dsl.module

/**
 * crash 子域 data 装配：崩溃上报 Repository。
 */
val CrashDataModule = module {
    single {
        CrashReportApi(
            semanticInvoker = getOrNull<SemanticInvoker>(),
            authSessionManager = getOrNull<AuthSessionManager>(),
        )
    }
    single {
        // The report store and the throttle store are both rooted at the same crash-reports
        // subdirectory of the app data directory.
        CrashReportFileStore(get<Context>().files.dataDir.resolve("crash-reports"))
    }
    single<CrashThrottleStore> {
        CrashThrottleFileStore(get<Context>().files.dataDir.resolve("crash-reports"))
    }
    single<CrashThrottleConfigSource> {
        // Resolved once when this single is created; if no ClientConfigApi is registered,
        // configs() always returns null.
        val configApi = getOrNull<ClientConfigApi>()
        object : CrashThrottleConfigSource {
            override suspend fun configs(): Map<String, String>? = configApi?.resolveCachedOrNull()
        }
    }
    // The repository receives only the API and the report file store; the throttle store and the
    // config source are bound separately.
    single<CrashReportRepository> {
        CrashReportRepositoryImpl(
            crashReportApi = get(),
            crashReportFileStore = get(),
        )
    }
    single<CrashEnvironmentProvider> { PlatformCrashEnvironmentProvider }
}
