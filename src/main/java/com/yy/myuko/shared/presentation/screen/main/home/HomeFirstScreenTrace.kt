/*
 * Records each first-screen milestone once and emits one log line for it, with the time since the
 * tracer's clock started and the time since the previous milestone. All state sits in one atomic
 * Progress snapshot that is replaced by compare-and-set, so concurrent mark calls cannot emit the
 * same point twice. The shared process instance starts its monotonic clock on first access.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.core.platform.logger
import kotlinx.atomicfu.atomic
import kotlin.time.TimeSource

class HomeFirstScreenTrace(
    private val elapsedMillis: () -> Long,
    private val emit: (String) -> Unit,
) {
    /**
     * compareAndSet compares by reference, which works because every update builds a new Progress
     * instead of changing the old one.
     */
    private val progress = atomic(Progress())

    companion object {
        val process: HomeFirstScreenTrace by lazy {
            val markStart = TimeSource.Monotonic.markNow()
            val log = logger("HomeFirstScreenTrace")
            HomeFirstScreenTrace(
                elapsedMillis = {
                    markStart.elapsedNow().inWholeMilliseconds
                },
                emit = { message -> log.i { message } },
            )
        }
    }

    /** 记录首屏打点：每个点只上报一次，附带距首页创建与距上一个点的耗时。 */
    fun mark(
        point: HomeFirstScreenPoint,
        detail: String? = null,
    ) {
        // The time is read once before the retry loop, so a retry keeps the original timestamp.
        val elapsed = elapsedMillis()
        while (true) {
            val snapshot = progress.value
            if (point in snapshot.marked) return

            val updated = Progress(
                marked = snapshot.marked + point,
                lastPoint = point,
                lastElapsedMillis = elapsed,
            )
            // If the swap fails, another mark won the race, and the loop reads again. It may
            // return early if that other call already recorded this point.
            if (progress.compareAndSet(snapshot, updated)) {
                // Example: a first mark at 120 ms gives sincePrev=0 and prev=none, and a later
                // mark at 350 ms gives sincePrev=230.
                val sincePrevious = if (snapshot.lastPoint == null) 0L else elapsed - snapshot.lastElapsedMillis
                val previous = snapshot.lastPoint?.label ?: "none"
                val suffix = detail?.let { " $it" }.orEmpty()
                emit("${point.label} sinceHomeCreated=${elapsed}ms sincePrev=${sincePrevious}ms prev=$previous$suffix")
                return
            }
        }
    }

    class Progress(
        val marked: Set<HomeFirstScreenPoint> = emptySet(),
        val lastPoint: HomeFirstScreenPoint? = null,
        val lastElapsedMillis: Long = 0L,
    )
}
