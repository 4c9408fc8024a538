/*
 * Filters the shared AdRewardEvents streams down to one slot. Each method keeps only the events
 * whose first element equals the slot's code, so each subscriber sees only its own slot's nonces.
 */
package com.yy.myuko.shared.domain.ad.usecase

import com.yy.myuko.shared.domain.ad.AdRewardEvents
import com.yy.myuko.shared.domain.ad.AdSlot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * 观察服务端领奖结论：按槽位给出已到账、超时与被拒的 nonce。
 */
class ObserveAdRewardUseCase {
    /**
     * The emitted value is the event's second element, which is the nonce.
     */
    fun settled(slot: AdSlot): Flow<String> =
        AdRewardEvents.settled.filter { it.first == slot.code }.map { it.second }

    fun timeouts(slot: AdSlot): Flow<String> =
        AdRewardEvents.timeouts.filter { it.first == slot.code }.map { it.second }

    /** nonce 与服务端给出的拒绝原因（可为 null）。 */
    fun rejected(slot: AdSlot): Flow<Pair<String, String?>> =
        AdRewardEvents.rejected.filter { it.first == slot.code }.map { it.second to it.third }
}
