package com.yy.myuko.shared.domain.crash.di

import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.CrashThrottleConfigSource
import com.yy.myuko.shared.domain.crash.CrashThrottleStore
import com.yy.myuko.shared.domain.crash.CrashTraceAttachments
import com.yy.myuko.shared.domain.crash.CrashUploadThrottle
import com.yy.myuko.shared.domain.crash.model.CrashEnvironmentProvider
import com.yy.myuko.shared.domain.crash.usecase.RecordCrashUseCase
import com.yy.myuko.shared.domain.crash.usecase.UploadPendingCrashReportsUseCase
import kotlin.time.Clock
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Crash-domain Koin bindings.
 *
 * [CrashReportRepository] and [DeviceProvider] are expected to be provided elsewhere.
 * [RecordCrashUseCase] injects the [CrashEnvironmentProvider] when available and falls back to
 * the unavailable provider otherwise.
 */
val CrashDomainModule: Module = module {
    // One instance per container. The clock is always the system clock rather than a Koin binding,
    // and a missing repository or DeviceProvider fails when this is resolved.
    single {
        RecordCrashUseCase(
            repository = get(),
            deviceProvider = get(),
            clock = Clock.System,
            environmentProvider = getOrNull<CrashEnvironmentProvider>()
                ?: CrashEnvironmentProvider.unavailable,
        )
    }

    // Optional: the upload is throttled only when a [CrashThrottleStore] is bound, and attaches traces only
    // when a [CrashTraceAttachments] is bound. Both are `getOrNull`, so missing bindings yield null.
    single {
        // Only the repository is mandatory here.
        UploadPendingCrashReportsUseCase(
            repository = get(),
            throttle = getOrNull<CrashThrottleStore>()?.let {
                // The config source is looked up only once a store is bound. Without one, null is
                // passed to CrashUploadThrottle.
                CrashUploadThrottle(store = it, configSource = getOrNull<CrashThrottleConfigSource>())
            },
            attachments = getOrNull<CrashTraceAttachments>(),
        )
    }
}
