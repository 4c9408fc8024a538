/*
 * Holds the ledger in an atomic reference. update retries transform on contention, so transform
 * may run more than once and must stay side-effect free.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update

class StallExhaustReopenBook {
    private val ledger = atomic(StallExhaustReopenLedger())

    val value: StallExhaustReopenLedger get() = ledger.value

    fun update(transform: (StallExhaustReopenLedger) -> StallExhaustReopenLedger) {
        ledger.update(transform)
    }
}
