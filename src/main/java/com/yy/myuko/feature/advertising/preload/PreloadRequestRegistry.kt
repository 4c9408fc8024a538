package com.yy.myuko.feature.advertising.preload

import com.yy.myuko.core.platform.logger

/**
 * The preload requests a pool remembers, by placement: active (its slot is pooled), pending
 * (waiting for a host activity; built on the next resume) and retained (an active request kept
 * for the next host after its slot was let go). Callers hold the pool's lock.
 */
internal class PreloadRequestRegistry<R> {
    private val active = LinkedHashMap<String, R>()
    private val pending = LinkedHashMap<String, R>()
    private val retained = HashSet<String>()

    fun defer(placementId: String, request: R) {
        pending[placementId] = request
    }

    fun activate(placementId: String, request: R) {
        active[placementId] = request
        pending.remove(placementId)
        retained.remove(placementId)
    }

    /** The slot's request waits for the next host resume; it still counts as registered. */
    fun retainForNextHost(placementId: String) {
        val request = active.remove(placementId) ?: return
        pending[placementId] = request
        retained += placementId
    }

    fun activeRequest(placementId: String): R? = active[placementId]

    fun isActive(placementId: String): Boolean = placementId in active

    fun isRetained(placementId: String): Boolean = placementId in retained

    /** The pending requests, handed out once. */
    fun takePendingRequests(): List<Pair<String, R>> {
        val taken = pending.map { (placementId, request) -> placementId to request }
        pending.clear()
        return taken
    }

    fun remove(placementId: String) {
        active.remove(placementId)
        pending.remove(placementId)
        retained.remove(placementId)
    }

    fun clear() {
        active.clear()
        pending.clear()
        retained.clear()
    }
}

/** Logs how each lend from the pool went: ready, loading or miss. */
internal object AdPoolLendProbe {
    private val log = logger("Advertising.AdPool")

    fun record(result: String) {
        log.i { "AdPoolLend result=$result" }
    }
}
