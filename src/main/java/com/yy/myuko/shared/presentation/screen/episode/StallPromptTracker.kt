/*
 * Decides when to offer a quality-downgrade prompt from buffering events, with all state guarded
 * by one lock. onBuffering times each stall and records it when buffering ends. It then drops
 * stalls that started over 120s ago and checks both thresholds. markShown, or a pick-sequence
 * change, closes the window so nothing more fires. A new key opens a fresh window and clears
 * everything accumulated.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 卡顿降档提示跟踪器：纯状态裁决，无 Compose 依赖。 */
class StallPromptTracker {

    private val lock = Any()

    private val stalls = ArrayDeque<Pair<Long, Long>>() // startedAt → durationMs
    private var stallStartedAtMs: Long? = null
    private var closed = false
    private var currentKey: String? = null
    private var pickSeq = 0

    /** 淘汰 120s 滑动窗口外的历史卡顿。 */
    private fun prune(nowMs: Long) {
        while (stalls.isNotEmpty() && nowMs - stalls.first().first > 120000L) stalls.removeFirst()
    }

    /** 判定：时长 ≥ 1000ms 的卡顿达 3 段，或总时长（含进行中一段）≥ 10s。 */
    private fun reached(nowMs: Long): StallPromptTrigger? {
        if (closed) return null
        if (stalls.count { it.second >= 1000L } >= 3) {
            return StallPromptTrigger.Count
        }
        if (totalMs(nowMs) >= 10000L) {
            return StallPromptTrigger.Total
        }
        return null
    }

    /** 键变化即新播放窗口：清旧窗口累计，避免历史 3 次或 10s 误判。 */
    private fun switchKey(key: String, seq: Int) {
        if (key == currentKey) return
        currentKey = key
        pickSeq = seq
        closed = false
        stallStartedAtMs = null
        stalls.clear()
    }

    private fun totalMs(nowMs: Long): Long = stalls.sumOf { it.second } +
        (stallStartedAtMs?.let { nowMs - it } ?: 0L)

    fun isClosed(key: String): Boolean = synchronized(lock) { key == currentKey && closed }

    /** 面板显示：当前播放窗口标记本轮已提示，后续不再触发，键变化才复位。 */
    fun markShown(key: String) { synchronized(lock) { if (key != currentKey) switchKey(key, pickSeq); closed = true } }

    /** 卡顿进行中时，返回到达 10s 总卡顿阈值的剩余毫秒；未卡顿/已关闭返回 null。 */
    fun msUntilTotal(nowMs: Long): Long? = synchronized(lock) {
        when {
            closed || stallStartedAtMs == null -> null
            else -> (10000L - totalMs(nowMs)).coerceAtLeast(0L)
        }
    }

    /** 缓冲状态变化：开始缓冲时开始计时，结束时记入一段；若累计已达阈值返回触发。 */
    fun onBuffering(
        key: String,
        buffering: Boolean,
        active: Boolean,
        nowMs: Long,
        pickSeq: Int,
    ): StallPromptTrigger? = synchronized(lock) {
        switchKey(key, pickSeq)
        // A different pick sequence for the same key closes the window. On a new key, switchKey
        // has just adopted seq, so this never fires then.
        if (pickSeq != this.pickSeq) { this.pickSeq = pickSeq; closed = true }
        if (buffering) {
            // Only the first buffering event while active and open starts timing; repeated
            // buffering events keep the earlier start.
            if (stallStartedAtMs == null && active && !closed) stallStartedAtMs = nowMs
        } else {
            // For example, a stall started at 5000 and ended at 6200 records (5000, 1200), which
            // counts toward the three stalls of at least 1000ms.
            stallStartedAtMs?.let { stalls.addLast(it to (nowMs - it)) }
            stallStartedAtMs = null
        }
        prune(nowMs)
        reached(nowMs)
    }

    /** 总卡顿计时到：返回是否已达 10s 阈值。 */
    fun onTotalTimer(key: String, nowMs: Long): Boolean {
        synchronized(lock) {
            // Only a stall in progress on the current open key can fire; totalMs then includes the
            // running stall.
            if (key != currentKey || stallStartedAtMs == null || closed) return false
            prune(nowMs)
            return totalMs(nowMs) >= 10000L
        }
    }

    /** 清窗口：不清 closed，只清累计卡顿。 */
    fun resetWindow(key: String, seq: Int) {
        synchronized(lock) {
            switchKey(key, seq)
            stallStartedAtMs = null
            stalls.clear()
        }
    }
}
