package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Leases on the backend's preloaded ads, one entry per type and placement. A session [acquire]s a
 * lease; only one live lease of a placement may take the preloaded ad (allowPreloaded). A clear of
 * a placement waits until its leases and preloads are gone, then runs [clearBackend]; while it is
 * pending or running no preload starts. [clearAll] waits for all of them and runs [clearAllBackend].
 */
internal class AdvertisingLeaseRegistry(
    private val clearBackend: (AdvertisingLeaseKey) -> Unit,
    private val clearAllBackend: () -> Unit,
) {
    private val lock = Any()
    private var state = AdvertisingLeaseRegistryState()

    /** A session's hold on its placement; [release] runs once. */
    inner class Lease internal constructor(
        private val key: AdvertisingLeaseKey,
        val allowPreloaded: Boolean,
    ) {
        private var released = false

        fun release() {
            synchronized(lock) {
                if (released) return
                released = true
                val entry = state.entries[key] ?: return
                update(
                    key,
                    entry.copy(
                        activeCount = (entry.activeCount - 1).coerceAtLeast(0),
                        pooledActive = entry.pooledActive && !allowPreloaded,
                    ),
                )
            }
            runPendingClears()
        }
    }

    fun acquire(key: AdvertisingLeaseKey): Lease = synchronized(lock) {
        val entry = state.entries[key] ?: AdvertisingLeaseEntry(activeCount = 0, pooledActive = false)
        val allowPreloaded = !entry.pooledActive && !entry.clearPending && !entry.clearing &&
            !state.clearAllPending && !state.clearAllInProgress
        update(key, entry.copy(activeCount = entry.activeCount + 1, pooledActive = entry.pooledActive || allowPreloaded))
        Lease(key, allowPreloaded)
    }

    /** False when preloads are refused or the placement is being cleared. */
    fun beginPreload(key: AdvertisingLeaseKey): Boolean = synchronized(lock) {
        val entry = state.entries[key] ?: AdvertisingLeaseEntry(activeCount = 0, pooledActive = false)
        if (!state.acceptingPreloads || state.clearAllPending || state.clearAllInProgress ||
            entry.clearPending || entry.clearing
        ) {
            return false
        }
        update(key, entry.copy(preloadsInFlight = entry.preloadsInFlight + 1))
        true
    }

    fun finishPreload(key: AdvertisingLeaseKey) {
        synchronized(lock) {
            val entry = state.entries[key] ?: return
            update(key, entry.copy(preloadsInFlight = (entry.preloadsInFlight - 1).coerceAtLeast(0)))
        }
        runPendingClears()
    }

    fun stopAcceptingPreloads() = synchronized(lock) {
        state = state.copy(acceptingPreloads = false)
    }

    suspend fun clear(key: AdvertisingLeaseKey): AdResult<Unit> {
        val completion = synchronized(lock) {
            val entry = state.entries[key] ?: AdvertisingLeaseEntry(activeCount = 0, pooledActive = false)
            // A clear already pending or running is joined.
            entry.clearCompletion ?: CompletableDeferred<AdResult<Unit>>().also {
                update(key, entry.copy(clearPending = true, clearCompletion = it))
            }
        }
        runPendingClears()
        return completion.await()
    }

    suspend fun clearAll(): AdResult<Unit> {
        val completion = synchronized(lock) {
            state.clearAllCompletion ?: CompletableDeferred<AdResult<Unit>>().also {
                state = state.copy(clearAllPending = true, clearAllCompletion = it)
            }
        }
        runPendingClears()
        return completion.await()
    }

    private fun update(key: AdvertisingLeaseKey, entry: AdvertisingLeaseEntry) {
        val idle = entry.activeCount == 0 && !entry.pooledActive && entry.preloadsInFlight == 0 &&
            !entry.clearPending && !entry.clearing
        state = state.copy(entries = if (idle) state.entries - key else state.entries + (key to entry))
    }

    private fun AdvertisingLeaseEntry.isBusy(): Boolean = activeCount > 0 || preloadsInFlight > 0

    /** Runs each pending clear whose placement is free, then a pending clear-all once all are free. */
    private fun runPendingClears() {
        while (true) {
            val ready = synchronized(lock) {
                state.entries.entries.firstOrNull { (_, entry) -> entry.clearPending && !entry.clearing && !entry.isBusy() }
                    ?.also { (key, entry) -> update(key, entry.copy(clearPending = false, clearing = true)) }
            } ?: break
            val key = ready.key
            val result = runClear { clearBackend(key) }
            synchronized(lock) {
                val entry = state.entries[key]
                entry?.clearCompletion?.complete(result)
                if (entry != null) update(key, entry.copy(clearing = false, clearCompletion = null))
            }
        }
        val completion = synchronized(lock) {
            val allFree = state.entries.values.none { it.isBusy() || it.clearing }
            if (!state.clearAllPending || state.clearAllInProgress || !allFree) return
            state = state.copy(clearAllPending = false, clearAllInProgress = true)
            state.clearAllCompletion
        }
        val result = runClear(clearAllBackend)
        synchronized(lock) {
            state = state.copy(clearAllInProgress = false, clearAllCompletion = null)
        }
        completion?.complete(result)
    }

    private inline fun runClear(block: () -> Unit): AdResult<Unit> =
        try {
            block()
            AdResult.Success(Unit)
        } catch (exception: Throwable) {
            AdResult.Failure(exception.toBackendError())
        }
}
