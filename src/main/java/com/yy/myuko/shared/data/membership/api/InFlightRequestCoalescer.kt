/*
 * Lets concurrent callers with the same key share one run of a suspend block. The first caller
 * stores a deferred in a mutex-guarded map and runs the block, and later callers await that
 * deferred. The entry stays in the map only until the owner finishes.
 */
package com.yy.myuko.shared.data.membership.api

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 合并同 key 的并发请求：key 相同且已有请求在途时，后来者等同一结果而不再发起请求。
 * key 为 null 时不合并，每次都直接执行。
 */
class InFlightRequestCoalescer<T> {
    private val mutex = Mutex()
    private val flights = HashMap<String, CompletableDeferred<T>>()

    suspend fun run(key: String?, block: suspend () -> T): T {
        if (key == null) return block()
        val (deferred, owner) = mutex.withLock {
            // The lookup and the insert happen under one lock, so only one caller per key becomes
            // the owner.
            flights[key]?.let { it to false } ?: CompletableDeferred<T>().also { flights[key] = it }.let { it to true }
        }
        if (!owner) {
            try {
                return deferred.await()
            } catch (e: CancellationException) {
                // Only the owner was cancelled: this caller runs the request itself.
                currentCoroutineContext().ensureActive()
                // This removes only this dead flight and leaves alone any newer one that another
                // caller started.
                mutex.withLock { if (flights[key] === deferred) flights.remove(key) }
                return run(key, block)
            }
        }
        return try {
            block().also { deferred.complete(it) }
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // NonCancellable lets a cancelled owner still take the lock and clear the entry.
            // Without it, later calls with this key could get the old outcome instead of running
            // the block.
            withContext(NonCancellable) { mutex.withLock { flights.remove(key) } }
        }
    }
}
