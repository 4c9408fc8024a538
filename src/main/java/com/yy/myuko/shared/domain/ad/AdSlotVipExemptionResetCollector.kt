package com.yy.myuko.shared.domain.ad

import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears every stored slot memo and the splash ad-free memo whenever the membership stream emits a
 * non-null state that is not Active; null and Active are ignored. Cancellation is rethrown so the
 * collecting coroutine stops. Other failures are only logged, and collection goes on. If clearAll
 * throws, the splash memo stays uncleared.
 */
internal class AdSlotVipExemptionResetCollector(
    private val reset: AdSlotVipExemptionReset,
) : FlowCollector<CurrentMembership?> {
    override suspend fun emit(value: CurrentMembership?) {
        if (value == null || value is CurrentMembership.Active) return
        try {
            reset.store.clearAll()
            reset.clearSplashAdFreeMemo()
            AdSlotVipExemptionReset.Logger.i {
                "AdFreeMemoReset cleared reason=membership_not_active state=${value::class.simpleName}"
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AdSlotVipExemptionReset.Logger.w {
                "AdFreeMemoReset clear failed: ${error::class.simpleName}"
            }
        }
    }
}
