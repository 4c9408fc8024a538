package com.yy.myuko.core.ui.foundation.widgets

import coil3.memory.MemoryCache
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.device.CurrentDeviceTier

/**
 * Owns the live caps of the Coil in-memory image caches — the shared one and the skins
 * list's dedicated one — and re-applies them from the current device tier and [enabled].
 */
object ImageMemoryCacheTier {
    /**
     * Guards the cache references and applied caps; logging happens outside the lock.
     */
    private val lock = Any()
    private val log by lazy { logger("Perf") }

    /**
     * Read without the lock from whichever thread calls apply.
     */
    @Volatile
    var enabled: Boolean = true

    private var cache: MemoryCache? = null
    private var budgets: ImageMemoryCacheBudgets? = null
    /**
     * -1 is never a real cap, so the first apply always writes maxSize.
     */
    private var appliedBytes: Long = -1L

    // Dedicated memory cache of the skins list, capped separately from [cache].
    private var skinsCache: MemoryCache? = null
    private var skinsAppliedBytes: Long = -1L

    fun attach(cache: MemoryCache?, budgets: ImageMemoryCacheBudgets) {
        // A null cache is only logged; any cache attached earlier stays in place.
        if (cache == null) {
            log.i {
                "event=image_mem_cache phase=attach cache=none " +
                    "base_bytes=${budgets.baseBytes}"
            }
            return
        }
        synchronized(lock) {
            this.cache = cache
            this.budgets = budgets
            appliedBytes = -1L  // invalidate so the next apply always pushes the right target
        }
        applyAndLog("attach", forceLog = true)
    }

    fun attachSkins(skinsCache: MemoryCache?) {
        if (skinsCache == null) return
        synchronized(lock) {
            this.skinsCache = skinsCache
            skinsAppliedBytes = -1L  // invalidate so the next apply always pushes the right target
        }
        applySkins("attach")
    }

    /**
     * Pushes the current tier/enabled cap to both attached caches. Returns the cap of the
     * main cache, or null if it isn't attached yet.
     */
    fun apply(): Long? {
        applySkins("apply")
        return applyAndLog("apply", forceLog = false)
    }

    private fun applySkins(phase: String): Long? {
        // An unresolved tier is passed on as null to the cap functions.
        val tier = CurrentDeviceTier.let { if (it.isResolved) it.get() else null }
        val isEnabled = enabled
        val (targetBytes, currentSize) = synchronized(lock) {
            val skinsCache = skinsCache ?: return null
            val targetBytes = skinsMemoryCacheCapBytes(tier, isEnabled)
            // Unchanged cap: skip the write and the log. This return leaves applySkins, not just
            // the lock block.
            if (targetBytes == skinsAppliedBytes) return targetBytes
            skinsCache.maxSize = targetBytes
            skinsAppliedBytes = targetBytes
            targetBytes to skinsCache.size
        }
        val tierName = tier?.logName ?: "unresolved"
        log.i {
            "event=image_mem_cache phase=$phase target=skins tier=$tierName " +
                "on=${if (isEnabled) 1 else 0} " +
                "cap_bytes=$targetBytes size_bytes=$currentSize"
        }
        return targetBytes
    }

    private fun applyAndLog(phase: String, forceLog: Boolean): Long? {
        val tier = CurrentDeviceTier.let { if (it.isResolved) it.get() else null }
        val isEnabled = enabled
        val (targetBytes, currentSize, attachedBudgets) = synchronized(lock) {
            val cache = cache ?: return null
            val budgets = budgets ?: return null
            val targetBytes = imageMemoryCacheCapBytes(budgets, tier, isEnabled)
            var applied = false
            if (targetBytes != appliedBytes) {
                cache.maxSize = targetBytes
                appliedBytes = targetBytes
                applied = true
            }
            // Nothing changed and no log was asked for.
            if (!applied && !forceLog) return targetBytes
            Triple(targetBytes, cache.size, budgets)
        }
        val tierName = tier?.logName ?: "unresolved"
        log.i {
            "event=image_mem_cache phase=$phase tier=$tierName " +
                "on=${if (isEnabled) 1 else 0} " +
                "cap_bytes=${targetBytes} " +
                "base_bytes=${attachedBudgets.baseBytes} " +
                "low_bytes=${attachedBudgets.lowBytes} " +
                "mid_bytes=${attachedBudgets.midBytes} " +
                "size_bytes=${currentSize}"
        }
        return targetBytes
    }

    /**
     * Trims both attached caches under memory pressure without touching their caps: clears
     * them when [isDeepSleepTrim] is set, otherwise halves their current size. Returns the
     * main cache's size afterwards, or null if it isn't attached.
     */
    fun trimForMemoryPressure(isDeepSleepTrim: Boolean): Long? {
        // References are copied under the lock and trimmed outside it, so a slow trim doesn't hold
        // up apply.
        val (cache, skinsCache) = synchronized(lock) { cache to skinsCache }
        for (c: MemoryCache in listOfNotNull(cache, skinsCache)) {
            // Example: 40 MB held → trimmed to 20 MB; maxSize stays, so the cache can refill.
            if (isDeepSleepTrim) c.clear() else c.trimToSize(c.size / 2)
        }
        return cache?.size
    }
}
