package com.yy.myuko.shared.domain.benefit

import kotlinx.atomicfu.atomic

/**
 * 权益点位判定门。非 center 时先查 LegacyBenefitTable；catalog 未就绪时退回 LegacyBenefitTable；
 * 就绪时按 `builtInOwned` 与快照中的 benefit 项判定。
 *
 * **服务端时钟后推到期**：取内部 `serverNowMs()`（快照服务器时刻 + 单调流逝）判定，
 * `serverNow >= expireAtMs` 即不可用；到期首次经 [onExpired] 上报。
 */
class BenefitGate(
    private val switches: () -> BenefitSwitches = { BenefitCenterSwitch.switches.value },
    private val catalogReady: () -> Boolean,
    private val mine: () -> MyBenefitsSnapshot?,
    private val monotonicNowMs: () -> Long,
    private val builtInOwned: (String) -> Boolean = { false },
    private val onExpired: (String) -> Unit = {},
) {
    /** 单个 benefit 项按服务器时刻是否可用：active 且未过 expireAtMs（null=终身）。 */
    private fun liveItem(snapshot: MyBenefitsSnapshot, id: String): MyBenefit? {
        val item = snapshot.mine.items[id]?.takeIf { it.active } ?: return null
        val expireAt = item.expireAtMs ?: return item
        val nowMs = snapshot.mine.serverTimeMs
        // Already expired at snapshot time, so the item is dropped without calling onExpired.
        if (nowMs >= expireAt) return null               // 快照时刻已过期
        if (serverNowMs(snapshot) >= expireAt) {         // 进程内走过到期边界：剔除并上报（去重）
            reportExpired(id, expireAt)
            return null
        }
        return item
    }

    /** 已上报的 "id@expireAt" 键，用于去重。 */
    private val expiredReported = atomic<Set<String>>(emptySet())

    private fun reportExpired(id: String, expireAt: Long) {
        // Including expireAt lets a renewed item with a new expiry report again.
        val key = "$id@$expireAt"
        // Retry until the key is added; only the call that adds it reaches onExpired.
        while (true) {
            val seen = expiredReported.value
            if (key in seen) return
            if (expiredReported.compareAndSet(seen, seen + key)) break
        }
        onExpired(id)
    }

    /** 快照服务器时刻 + 自收到快照起的单调时钟流逝（不小于 0）。 */
    private fun serverNowMs(snapshot: MyBenefitsSnapshot): Long {
        val mono = snapshot.receivedAtMonoMs
        val rawMs = snapshot.mine.serverTimeMs
        // Elapsed time is clamped at 0; e.g. server 1000, received at mono 50, mono now 80 → 1030.
        return rawMs + (monotonicNowMs() - mono).coerceAtLeast(0L)
    }

    /** catalog 就绪时返回 mine 快照，否则 null。 */
    private fun readySnapshot(): MyBenefitsSnapshot? = if (catalogReady()) mine() else null

    /** 当前“服务器可信时刻”（serverTime + monotonic 流逝）。mine 未就绪 → null。 */
    fun serverNowMs(): Long? = mine()?.let(::serverNowMs)

    /** 快照在场即走服务端数据。 */
    fun usingServerData(): Boolean = readySnapshot() != null

    /**
     * 判定优先级：非 center 且 LegacyBenefitTable 有权 → 有权；快照未就绪 → LegacyBenefitTable
     * （无记录为 false）；`builtInOwned` → 有权；否则看快照中该项是否可用。
     */
    fun hasBenefit(key: String): Boolean {
        // A legacy grant wins only when center is off; a legacy false or null falls through.
        if (!switches().center && LegacyBenefitTable.hasBenefit(key) == true) return true
        val snapshot = readySnapshot() ?: return LegacyBenefitTable.hasBenefit(key) ?: false
        // builtInOwned is consulted only once the snapshot is ready.
        if (builtInOwned(key)) return true
        return liveItem(snapshot, key) != null
    }
}
