package com.yy.myuko.feature.telemetry.collector.metric

/** Hands out named business counters; null when a counter is not published. */
interface MetricCollector {
    fun counter(name: String): PublishableCounter?
}

/** A counter whose increments are published as [com.yy.myuko.feature.telemetry.model.MetricData.Counter]. */
interface PublishableCounter {
    fun incrementSync(value: Long = 1, attrs: Map<String, String> = emptyMap())
}
