/*
 * Sets or clears the "format may be unsupported" notice on the session snapshot for one pending
 * playback start, passed as a device id and start state. Every snapshot change goes through a
 * compare-and-set loop, so each rewrite applies to the latest value and is logged as a
 * before/after pair.
 */
package com.yy.myuko.shared.domain.cast

import kotlinx.coroutines.delay

/**
 * 投屏"HEVC 未开播"看门狗。已开播或没有设备时撤掉"格式可能不支持"提示；
 * 否则给 8 秒宽限，仍连着同一设备且当前提示可让位时给出该提示。
 */
internal class FormatHintWatchdog(private val session: CastPlaybackSession) {
    suspend operator fun invoke(pending: Pair<String?, RemotePlaybackStart>) {
        val (deviceId, retryStart) = pending
        if (deviceId == null || retryStart.started) {
            updateSnapshot {
                if (it.notice == CastSessionNotice.FormatMaybeUnsupported) it.copy(notice = null) else it
            }
            return
        }
        val deadEpoch = retryStart.monitorEpoch
        // A monitor epoch of zero ends the watchdog without waiting and without touching the
        // notice.
        if (deadEpoch == 0L) return
        delay(8000L)
        castAutoPlayLogger.w { "片源 HEVC、电视声明里没有 HEVC，投出 8000ms 仍没开播，提示可能不支持" }
        updateSnapshot {
            val connected = it.state as? CastSessionState.Connected
            // After the delay, the notice is set only if the snapshot is still Connected to the
            // same device id and yieldsToFormatHint lets the current notice give way. Otherwise
            // the snapshot is returned unchanged.
            if (connected?.device?.id != deviceId) it
            else if (yieldsToFormatHint(it.notice)) {
                it.copy(notice = CastSessionNotice.FormatMaybeUnsupported)
            } else {
                it
            }
        }
    }

    // 原子改写快照并记录前后变化
    private inline fun updateSnapshot(transform: (CastSessionSnapshot) -> CastSessionSnapshot) {
        val state = session._snapshot
        var before: CastSessionSnapshot
        var after: CastSessionSnapshot
        // transform runs again whenever another writer changes the flow between the read and
        // compareAndSet, so it has to stay side-effect free. logTransition runs once, with the
        // pair that won.
        do {
            before = state.flow.value
            after = transform(before)
        } while (!state.flow.compareAndSet(before, after))
        state.logTransition(before, after)
    }
}
