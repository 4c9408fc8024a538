/*
 * Collects the membership flow in a given scope and hands each value to
 * AdSlotVipExemptionResetCollector.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Clears the slots' ad-free memos and the splash one whenever the membership stops being active. */
class AdSlotVipExemptionReset(
    private val membership: Flow<CurrentMembership?>,
    internal val store: AdSlotVipExemptionStore,
    internal val clearSplashAdFreeMemo: suspend () -> Unit,
) {
    /**
     * Collection runs until the returned Job or the scope is cancelled. Each call starts its own
     * collection.
     */
    fun launchIn(scope: CoroutineScope): Job = scope.launch {
        // The collector receives this instance, and through it reaches the internal store,
        // clearSplashAdFreeMemo and Logger.
        membership.collect(AdSlotVipExemptionResetCollector(this@AdSlotVipExemptionReset))
    }

    internal companion object {
        val Logger = logger("AdFreeMemoReset")
    }
}
