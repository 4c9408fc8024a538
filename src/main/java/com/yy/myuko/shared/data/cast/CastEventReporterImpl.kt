/*
 * Reports cast diagnostic events. Each report logs the event at debug level, increments a counter
 * named after the event when a metric collector exists, and then calls the optional tracking
 * callback with the scene taken from sceneFallback. A failure in either step is logged as a
 * warning and does not stop the next step or reach the caller.
 */
package com.yy.myuko.shared.data.cast

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.telemetry.collector.metric.MetricCollector
import com.yy.myuko.shared.domain.cast.CastEventReporter

/** 投屏诊断专用 logger。 */
private val castDiagLogger: Logger = logger("CastDiag")

/** 由 result / step / err 拼出场景 id（最长 64 字符）；result 缺失或为空时返回 null。 */
internal fun castSceneId(attributes: Map<String, String>): String? =
    attributes["result"]?.takeIf { it.isNotBlank() }?.let {
        // Null step or err values are skipped, but blank ones are kept as empty segments. For
        // example, result "fail", step "connect" and no err give "cast:fail:connect". The cut at
        // 64 characters can split a segment.
        listOfNotNull("cast", it, attributes["step"], attributes["err"])
            .joinToString(":")
            .take(64)
    }

/**
 * 投屏事件上报：按事件名计数（有指标收集器时），并交给行为埋点（有埋点时），场景取自 [sceneFallback]。
 */
class CastEventReporterImpl(
    private val metricCollector: MetricCollector?,
    private val trackEvent: ((name: String, attributes: Map<String, String>, scene: String?) -> Unit)?,
    private val sceneFallback: CastSceneFallback,
) : CastEventReporter {
    override fun report(name: String, attributes: Map<String, String>) {
        castDiagLogger.d { "$name $attributes" }
        runCatching { metricCollector?.counter(name)?.incrementSync(1, attributes) }
            .onFailure { castDiagLogger.w(it) { "投屏事件计数失败: $name" } }
        // Counting always runs first; without a callback the report ends here.
        val track = trackEvent ?: return
        runCatching { track(name, attributes, sceneFallback.sceneFor(attributes)) }
            .onFailure { castDiagLogger.w(it) { "投屏事件埋点失败: $name" } }
    }
}
