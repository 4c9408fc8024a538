/*
 * Emits Unit on each offline-to-online rise of the monitor's state that still holds after the
 * debounce, which defaults to 800 ms.
 */
package com.yy.myuko.shared.presentation.common

import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 断网 → 重连恢复事件流：[isOnline] 的 `false → true` 转折点，等待 [debounceMs] 后仍在线则发射一次。
 */
fun DownloadNetworkMonitor.recoveryEvents(debounceMs: Long = 800L): Flow<Unit> = flow {
    // 以首值为基线：收集前就 online 不补发；只把之后的断→恢复记为转折。
    var wasOnline = isOnline.value
    isOnline.collect { online ->
        val rising = !wasOnline && online
        wasOnline = online
        if (!rising) return@collect
        delay(debounceMs)
        // The re-read drops flaps: online at 0 ms but offline again at 800 ms means nothing is
        // emitted.
        if (isOnline.value) {
            emit(Unit)
        }
    }
}
