/*
 * Computes, on each cold start, the next watchdog record for a patch key and whether to revert or
 * block the patch. A new key, or a previous launch already marked healthy, yields a fresh pending
 * record; otherwise the previous exit is classified and counted before the thresholds are checked.
 * markPatchLaunchHealthy clears pending for the matching key, and nativeLoadFailReason builds a
 * reason string for a failed native library load.
 */
package com.yy.myuko.business.hotplug.core

internal fun decidePatchLaunch(
    previous: PatchLaunchRecord,
    key: String,
    exit: () -> PatchPrevExit,
    crashEvidence: (Long) -> Boolean = { false },
    nowMs: Long = 0L,
    threshold: Int = 2,
    indeterminateThreshold: Int = 3
): PatchLaunchDecision {
    val fresh = PatchLaunchRecord(key, pending = true, streak = 0, startedAtMs = nowMs)
    if (previous.key != key || !previous.pending) {
        return PatchLaunchDecision(fresh, null)
    }
    // 上一次启动仍处于 pending：按上次退出原因分别累计确定崩溃（streak）与不可判定异常（unconfirmed）。
    val prevExit = exit()
    // Crash evidence is queried only for an UNKNOWN exit, using the previous launch's start time.
    val evidenced = prevExit == PatchPrevExit.UNKNOWN && crashEvidence(previous.startedAtMs)
    val exitSuffix = when (prevExit) {
        PatchPrevExit.NOT_CRASH -> "not_crash"
        PatchPrevExit.CRASH -> "crash"
        PatchPrevExit.UNKNOWN -> if (evidenced) "unknown_crash_evidence" else "unknown"
    }
    val streak = when {
        prevExit == PatchPrevExit.CRASH || evidenced -> previous.streak + 1
        else -> previous.streak
    }
    val unconfirmed = when {
        prevExit == PatchPrevExit.UNKNOWN && !evidenced -> previous.unconfirmed + 1
        else -> previous.unconfirmed
    }
    val total = streak + unconfirmed
    val blockPatch = streak >= threshold
    // With the defaults, streak 1 plus unconfirmed 2 gives total 3 and reverts without blocking,
    // streak 2 blocks, and unconfirmed exits alone never trip either check.
    if (blockPatch || streak >= 1 && total >= indeterminateThreshold) {
        val reason = "cold_start_unhealthy:$total " +
            "crash=$streak unknown=$unconfirmed exit=$exitSuffix"
        // EMPTY has no key, so the next launch starts over with a fresh record.
        return PatchLaunchDecision(PatchLaunchRecord.EMPTY, reason, blockPatch)
    }
    // 未达阈值：带 streak/unconfirmed 继续 pending。
    return PatchLaunchDecision(PatchLaunchRecord(key, pending = true, streak = streak, unconfirmed = unconfirmed, startedAtMs = nowMs), null)
}

internal fun markPatchLaunchHealthy(current: PatchLaunchRecord, key: String): PatchLaunchRecord =
    if (current.key != key) current
    else PatchLaunchRecord(key, pending = false, streak = 0)

internal fun nativeLoadFailReason(libName: String, error: Throwable, targetAbi: String?, is64Bit: Boolean?): String =
    "so_load_fail lib=$libName err=${error::class.simpleName ?: "Throwable"}" +
        " abi=${targetAbi ?: "unknown"} is64=${is64Bit ?: "unknown"}"
