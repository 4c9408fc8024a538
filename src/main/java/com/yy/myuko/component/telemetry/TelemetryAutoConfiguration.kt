/*
 * Registers one process-wide TelemetryPipeline in Koin that hands telemetry to a console exporter
 * and a Sentry exporter.
 */
package com.yy.myuko.component.telemetry

import com.yy.myuko.component.koin.configuration.KoinAutoConfiguration
import com.yy.myuko.component.koin.configuration.koinAutoConfiguration
import com.yy.myuko.feature.telemetry.exporter.ConsoleExporter
import com.yy.myuko.feature.telemetry.exporter.SentryTelemetryExporter
import com.yy.myuko.feature.telemetry.pipeline.TelemetryPipeline

/**
 * Telemetry 组件：提供进程内的 [TelemetryPipeline]，数据交给控制台（kermit）与 Sentry 导出器。
 */
val telemetryAutoConfiguration: KoinAutoConfiguration = koinAutoConfiguration("Telemetry") {
    module {
        // Koin builds a single lazily on first request and then returns the same pipeline to every
        // caller.
        single<TelemetryPipeline> {
            TelemetryPipeline.Builder()
                .addExporter(ConsoleExporter())
                .addExporter(SentryTelemetryExporter())
                .build()
        }
    }
}
