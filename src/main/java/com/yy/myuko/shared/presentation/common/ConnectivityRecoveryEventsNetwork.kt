/*
 * Turns an online-state flow into recovery triggers by catching offline-to-online edges and
 * confirming the connection is still up after a debounce before emitting.
 */
package com.yy.myuko.shared.presentation.common

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

/** 单次“断→恢复”转移 → [ConnectivityRecovery.Trigger.NetworkRecovered]；等待 [debounceMillis] 后仍在线才发射。 */
internal fun connectivityRecoveryEventsNetwork(
    isOnline: StateFlow<Boolean>,
    debounceMillis: Long,
): Flow<ConnectivityRecovery.Trigger> = flow {
    // 以首值为基线：收集前就 online 不补发；只把之后的断→恢复记为转移。
    var wasOnline = isOnline.value
    isOnline.collect { online ->
        val rising = !wasOnline && online
        // Updated before the early return, so every value, rising or not, becomes the baseline for
        // the next comparison.
        wasOnline = online
        if (!rising) return@collect
        // The delay suspends the collector itself, and StateFlow conflates, so values changing
        // during it are not seen one by one.
        delay(debounceMillis)
        if (isOnline.value) {
            emit(ConnectivityRecovery.Trigger.NetworkRecovered)
        }
    }
}
