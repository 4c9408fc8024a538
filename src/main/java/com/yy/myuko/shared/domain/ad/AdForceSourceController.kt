package com.yy.myuko.shared.domain.ad

import com.yy.myuko.feature.advertising.AdSourceForcePolicy

/**
 * 广告源强制指定控制器。
 *
 * 强制指定（[force]）：把某广告位锁定为指定 network id。命中条件三者 **AND**：
 *  1. [force] 非 Off
 *  2. 当前广告位属于 [AD_FORCE_SOURCE_SLOT_CODES]
 *  3. [slotByPlacement] 含 placementId
 *
 * 命中后 [forcedNetworkId] 返回 network id；强制加载失败时由 [onLoadFinished] 释放该 placement，
 * 之后不再强制。
 */
class AdForceSourceController(
    private val force: AdForceSource,
    private val log: (String) -> Unit,
) : AdSourceForcePolicy {
    private val bindLock = Any()

    @Volatile
    private var slotByPlacement: Map<String, String> = emptyMap()

    /** 已释放（不再强制）的 placementId。 */
    private val released = mutableSetOf<String>()

    /** 仅 [force] 非 Off 时绑定 placementId -> slotCode；每个 placementId 只绑定第一次。 */
    fun bind(slotCode: String, placementId: String) {
        // Empty placement ids are never bound.
        if (force == AdForceSource.Off || placementId.isEmpty()) return
        if (slotCode !in AD_FORCE_SOURCE_SLOT_CODES) return
        synchronized(bindLock) {
            if (placementId !in slotByPlacement) {
                // The map is replaced whole under the lock, so volatile readers see the old or the
                // new map, never a partial one.
                slotByPlacement = slotByPlacement + (placementId to slotCode)
            }
        }
    }

    /** load 前：本 placement 已绑定、未释放且 [force] 带 network id → 返回该 id；否则 null 走默认流程。 */
    override fun forcedNetworkId(placementId: String): Int? {
        // Without a network id nothing is forced, even for bound placements.
        val id = force.networkId ?: return null
        if (slotByPlacement[placementId] == null) return null
        // Entries are never removed from released, so a released placement stays on the default
        // flow for this controller's lifetime.
        if (synchronized(bindLock) { placementId in released }) return null
        return id
    }

    /** load 后：成功只记录日志并返回 false；失败时释放该 placement 并返回 true。 */
    override fun onLoadFinished(placementId: String, loadFailed: Boolean): Boolean {
        // Unbound or already released placements return false, so a release happens at most once
        // per placement.
        val slot = slotByPlacement[placementId] ?: return false
        if (force.networkId == null) return false
        if (synchronized(bindLock) { placementId in released }) return false
        val prefix = "ad_force_source=${force.label} slot=$slot"
        if (!loadFailed) {
            log("$prefix forced_load_ok")
            return false
        }
        // From now on forcedNetworkId returns null for this placement.
        if (!synchronized(bindLock) { released.add(placementId) }) return false
        log("$prefix forced_load_failed release keep_original")
        return true
    }
}
