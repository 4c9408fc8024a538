/*
 * Creates DefaultActiveSpan instances whose end callback passes the finished TraceData to the
 * pipeline only when the span context is sampled. Unsampled spans still record normally, but their
 * data is dropped at end.
 */
package com.yy.myuko.feature.telemetry.collector.trace

import com.yy.myuko.feature.telemetry.context.TelemetryContext
import com.yy.myuko.feature.telemetry.model.TraceData
import com.yy.myuko.feature.telemetry.pipeline.TelemetryPipeline

/**
 * SpanCollector 的默认实现。
 *
 * Span 结束且被采样时，把 [TraceData] 提交到 [TelemetryPipeline]。
 *
 */
internal class DefaultSpanCollector(
    private val pipeline: TelemetryPipeline,
) : SpanCollector {

    /**
     * The start time comes from DefaultActiveSpan's default, which is the clock reading at this
     * call.
     */
    override fun startSpan(
        name: String,
        context: TelemetryContext,
        attributes: Map<String, Any>,
    ): ActiveSpan = DefaultActiveSpan(
        name = name,
        context = context,
        initialAttributes = attributes,
        onEnd = { traceData ->
            if (traceData.context.sampled) submit(traceData)
        },
    )

    /**
     * Calling submit directly skips the sampling check and returns the result of pipeline.emit.
     */
    override fun submit(data: TraceData): Boolean = pipeline.emit(data)
}
