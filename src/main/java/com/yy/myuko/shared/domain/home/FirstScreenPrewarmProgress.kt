/*
 * Tracks first-screen prewarm counts in one atomic, immutable outcome, so callers on several
 * threads can add totals and record results without locks.
 */
package com.yy.myuko.shared.domain.home

import kotlinx.atomicfu.atomic

class FirstScreenPrewarmProgress {
    private val state = atomic(FirstScreenPrewarmOutcome())

    fun snapshot(): FirstScreenPrewarmOutcome = state.value

    // CAS 循环，直到状态更新成功
    private fun update(transform: (FirstScreenPrewarmOutcome) -> FirstScreenPrewarmOutcome) {
        var current: FirstScreenPrewarmOutcome
        do {
            // transform may run more than once under contention, so it must not have side effects.
            current = state.value
        } while (!state.compareAndSet(current, transform(current)))
    }

    fun begin(total: Int) {
        update { it.copy(pending = it.pending + total) }
    }

    fun recordLoaded(fromNetwork: Boolean) {
        // Example: after begin(2) and recordLoaded(true), the state is loaded 1, fromNetwork 1,
        // pending 1.
        update {
            it.copy(
                loaded = it.loaded + 1,
                fromNetwork = it.fromNetwork + if (fromNetwork) 1 else 0,
                pending = (it.pending - 1).coerceAtLeast(0),
            )
        }
    }

    /**
     * Pending is floored at zero, so records beyond the begun total still raise counts without
     * going negative.
     */
    fun recordFailed() {
        update {
            it.copy(
                failed = it.failed + 1,
                pending = (it.pending - 1).coerceAtLeast(0),
            )
        }
    }
}
