package com.yy.myuko.feature.telemetry.pipeline

import com.yy.myuko.feature.telemetry.exporter.TelemetryExporter
import com.yy.myuko.feature.telemetry.model.TelemetryData
import com.yy.myuko.feature.telemetry.processor.TelemetryProcessor
import com.yy.myuko.feature.telemetry.processor.combineProcessors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Long-running telemetry processing pipeline.
 *
 * Owns a [MutableSharedFlow] for data emission and a coroutine to collect with processors chain.
 */
class TelemetryPipeline private constructor(
    private val processors: List<TelemetryProcessor>,
    internal val exporters: List<TelemetryExporter>,
    private val scope: CoroutineScope,
    bufferCapacity: Int,
) {

    /**
     * With no subscriber yet, tryEmit drops values but still returns true, and replay 0 keeps none
     * for the later collector.
     */
    private val _dataFlow = MutableSharedFlow<TelemetryData>(
        replay = 0,
        extraBufferCapacity = bufferCapacity,
    )

    private val dataFlow: SharedFlow<TelemetryData> = _dataFlow.asSharedFlow()

    /**
     * Completed inside the collector coroutine, just before it subscribes to the flow.
     */
    private val readySignal = CompletableDeferred<Unit>()

    @Volatile
    private var started = false

    /**
     * The collector is launched as soon as the pipeline is constructed.
     */
    init {
        start()
    }

    private fun start() {
        // Prevents a second collector from being launched.
        if (started) {
            return
        }

        started = true
        val combinedProcessor = combineProcessors(processors)

        // Each item goes to every exporter in list order, so a slow exporter delays the rest and
        // fills the buffer.
        // Started undispatched so the collector subscribes before the constructor returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Signal readiness
            readySignal.complete(Unit)

            // Apply processors to local flow, then collect with exporters
            combinedProcessor.process(_dataFlow)
                .collect { data ->
                    exporters.forEach { exporter -> exporter.export(data) }
                }
        }
    }

    /**
     * Never suspends; returns false when the extra buffer is full and the item is dropped.
     */
    fun emit(data: TelemetryData): Boolean {
        return _dataFlow.tryEmit(data)
    }

    class Builder {
        private val processors = mutableListOf<TelemetryProcessor>()
        private val exporters = mutableListOf<TelemetryExporter>()
        private var bufferCapacity: Int = DEFAULT_BUFFER_CAPACITY
        private var scope: CoroutineScope? = null

        fun addExporter(exporter: TelemetryExporter) = apply {
            exporters.add(exporter)
        }

        fun build(): TelemetryPipeline {
            // Throws IllegalArgumentException when no exporter was added.
            require(exporters.isNotEmpty()) {
                "At least one exporter is required"
            }
            // Lists are copied, so later builder calls do not change a built pipeline.
            return TelemetryPipeline(
                processors = processors.toList(),
                exporters = exporters.toList(),
                scope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default),
                bufferCapacity = bufferCapacity,
            )
        }

        /**
         * Inject a custom CoroutineScope for pipeline internal coroutines.
         */
        fun scope(scope: CoroutineScope) = apply {
            this.scope = scope
        }
    }

    companion object {
        private const val DEFAULT_BUFFER_CAPACITY = 256
    }
}
