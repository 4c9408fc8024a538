/*
 * Builds a TelemetryPipeline with one exporter on a scope that shares runBlocking's single thread.
 * It checks that an item emitted straight after build is still exported. The exporter completes a
 * deferred with what it receives, and the test waits up to a second for it.
 */
package com.yy.myuko.feature.telemetry.pipeline

import com.yy.myuko.feature.telemetry.exporter.TelemetryExporter
import com.yy.myuko.feature.telemetry.model.TelemetryData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertSame
import org.junit.Test

class TelemetryPipelineTest {
    @Test
    fun dataEmittedRightAfterBuildReachesTheExporter() = runBlocking {
        val exported = CompletableDeferred<TelemetryData>()
        // The pipeline runs on this test's thread, which is busy until the item is emitted.
        val scope = CoroutineScope(coroutineContext + Job())
        val pipeline = TelemetryPipeline.Builder()
            .addExporter(object : TelemetryExporter {
                override suspend fun export(data: TelemetryData) { exported.complete(data) }
            })
            .scope(scope)
            .build()
        val item = object : TelemetryData {}
        pipeline.emit(item)
        try {
            // withTimeoutOrNull yields null after 1,000 ms, which fails assertSame instead of
            // hanging the test.
            assertSame(item, withTimeoutOrNull(1_000) { exported.await() })
        } finally {
            // Cancels the pipeline's coroutines whether or not the assertion passed.
            scope.cancel()
        }
    }
}
