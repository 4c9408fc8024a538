package com.yy.myuko.feature.telemetry.exporter

import com.yy.myuko.feature.telemetry.model.TelemetryData

/** Sends telemetry somewhere: the console, Sentry. */
interface TelemetryExporter {
    suspend fun export(data: TelemetryData)
}
