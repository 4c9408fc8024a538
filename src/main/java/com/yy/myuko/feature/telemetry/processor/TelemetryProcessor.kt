package com.yy.myuko.feature.telemetry.processor

import com.yy.myuko.feature.telemetry.model.TelemetryData
import kotlinx.coroutines.flow.Flow

/** One stage of the pipeline: filters, samples or enriches the data flowing through. */
fun interface TelemetryProcessor {
    fun process(flow: Flow<TelemetryData>): Flow<TelemetryData>
}

/** Chains [processors] in order; none gives the flow unchanged. */
fun combineProcessors(processors: List<TelemetryProcessor>): TelemetryProcessor =
    TelemetryProcessor { flow -> processors.fold(flow) { acc, processor -> processor.process(acc) } }
