/*
 * Serves values from an access-ordered LRU memory map backed by an optional store, keyed by owner
 * plus key. held fills memory from the store on a miss. refresh asks refreshPolicy whether to
 * fetch and joins an in-flight fetch for the same slot through a CompletableDeferred. fetchOnce
 * writes results back unless the owner changed. mutate and the updateLocal methods rewrite values
 * in memory and store, and each instance registers by name so CacheFirstLoaderRegistry can reach
 * it.
 */
package com.yy.myuko.shared.data.cache

import arrow.core.Either
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.account.AccountOwnerKey
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 缓存优先的加载卡片：[peek] 先给出内存或 [store] 里的值，[refresh] 按 [refreshPolicy] 与触发源
 * 决定是否向远端校验，[mutate] 先在本地乐观改写、请求失败或超时再回滚。
 *
 * 值按 owner（[ownerKey]，每次使用时求值）与 key 隔离；owner 为 null 时不读不写。内存里最多留
 * [maxSize] 条，最久未用的先出。同一 owner 与 key 的并发 [refresh] 共用一次拉取。拉取期间 owner
 * 变了，结果丢弃（[CacheFirstEvent.Discarded]）。[cacheEnabled] 为 false 时不读也不写 [store]。
 */
class CacheFirstLoader<T : Any>(
    private val name: String,
    private val ownerKey: () -> String?,
    private val store: CacheFirstStore<T>? = null,
    private val refreshPolicy: CacheRefreshPolicy = CacheRefreshPolicy.realtime,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val allowStale: Boolean = true,
    private val maxSize: Int = 32,
    private val timeoutMillis: Long = 15_000,
    private val cacheEnabled: Boolean = true,
) {
    // fetchedAt is null when the store has no fetch time or a local edit created the value.
    private class Held<T>(val value: T, val fetchedAt: Long?)

    private val log = logger("CacheFirst")
    private val lock = Any()
    // With accessOrder true, each get moves the entry to the end, so removeEldestEntry drops the
    // least recently used entry once size passes maxSize. With maxSize 32, the 33rd slot evicts
    // the oldest.
    private val memory = object : LinkedHashMap<String, Held<T>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Held<T>>?): Boolean = size > maxSize
    }
    // One deferred per slot while a fetch runs. Later callers await it instead of fetching again.
    private val inFlight = HashMap<String, CompletableDeferred<CacheFirstEvent<T>>>()

    init {
        // Registering replaces any earlier loader of the same name.
        CacheFirstLoaderRegistry.register(name, this)
    }

    fun currentOwner(): String? = ownerKey()

    /** 当前 owner 下 [key] 的值；内存没有时读 [store]。 */
    fun peek(key: String = "default"): T? {
        val owner = ownerKey() ?: return null
        val held = held(owner, key) ?: return null
        // Without allowStale, a value that a PageEnter check would fetch again is treated as
        // absent.
        if (!allowStale && !isFresh(held)) return null
        return held.value
    }

    /**
     * 按 [trigger] 校验一次：不到校验时机返回 [CacheFirstEvent.Skipped]；拉到与持有值相同的值返回
     * [CacheFirstEvent.Unchanged]；拉到新值写入后返回 [CacheFirstEvent.Updated]；失败返回
     * [CacheFirstEvent.Failed]，带上持有的旧值。
     */
    suspend fun <E> refresh(
        key: String = "default",
        trigger: CacheCheckTrigger,
        fetch: suspend () -> Either<E, T>,
    ): CacheFirstEvent<T> {
        val owner = ownerKey() ?: return CacheFirstEvent.Skipped
        val current = held(owner, key)
        // The policy decides from the trigger, the held fetch time (null when nothing is held) and
        // the clock.
        if (!refreshPolicy.shouldCheck(trigger, current?.fetchedAt, nowMillis())) return CacheFirstEvent.Skipped
        val slot = slotKey(owner, key)
        val mine = CompletableDeferred<CacheFirstEvent<T>>()
        // In one step this either finds the running deferred or installs ours. running is null
        // only for the caller that owns the fetch.
        val running = synchronized(lock) { inFlight[slot] ?: run { inFlight[slot] = mine; null } }
        if (running != null) {
            try {
                // Joiners get the owner's event, or its exception rethrown.
                return running.await()
            } catch (e: CancellationException) {
                // If this coroutine was itself cancelled, ensureActive rethrows. Otherwise the
                // owner's fetch was cancelled, so the stale entry is cleared and the refresh
                // starts over.
                currentCoroutineContext().ensureActive()
                // Removes only that same deferred, since a newer fetch may already hold the slot.
                synchronized(lock) { if (inFlight[slot] === running) inFlight.remove(slot) }
                // The retry checks the policy again, so it may end as Skipped.
                return refresh(key, trigger, fetch)
            }
        }
        val event = try {
            // Any exception, cancellation included, is passed to the joiners and rethrown.
            fetchOnce(owner, key, fetch)
        } catch (e: Throwable) {
            mine.completeExceptionally(e)
            throw e
        } finally {
            // The slot is freed before mine completes, so a refresh arriving in between starts a
            // new fetch instead of joining this one.
            synchronized(lock) { if (inFlight[slot] === mine) inFlight.remove(slot) }
        }
        mine.complete(event)
        return event
    }

    /** One load of a page: a forced refresh checks as [CacheCheckTrigger.Manual], any other as [CacheCheckTrigger.PageEnter]. */
    suspend fun <E> request(
        forceRefresh: Boolean,
        key: String = "default",
        fetch: suspend () -> Either<E, T>,
    ): CacheFirstEvent<T> = refresh(key, if (forceRefresh) CacheCheckTrigger.Manual else CacheCheckTrigger.PageEnter, fetch)

    /** Whether a check by [trigger] would fetch now; false without an owner. */
    fun shouldCheck(key: String = "default", trigger: CacheCheckTrigger): Boolean {
        val owner = ownerKey() ?: return false
        return refreshPolicy.shouldCheck(trigger, held(owner, key)?.fetchedAt, nowMillis())
    }

    private suspend fun <E> fetchOnce(owner: String, key: String, fetch: suspend () -> Either<E, T>): CacheFirstEvent<T> {
        val result = fetch()
        // Checked after the fetch. If the account switched while it ran, the result is dropped
        // without touching memory or the store.
        if (ownerKey() != owner) {
            log.d { "$name owner changed during fetch, discard" }
            return CacheFirstEvent.Discarded
        }
        // Failed carries the held value so the caller can keep showing it.
        return when (result) {
            is Either.Left -> CacheFirstEvent.Failed(result.value, held(owner, key)?.value)
            is Either.Right -> {
                val now = nowMillis()
                val previous = held(owner, key)?.value
                put(owner, key, Held(result.value, now))
                // fetchedAt is written on every success, so an Unchanged result still resets the
                // policy's clock. The value itself is written only when it differs, judged by T's
                // equals.
                if (cacheEnabled) store?.writeFetchedAt(owner, key, now)
                if (previous == result.value) {
                    CacheFirstEvent.Unchanged
                } else {
                    if (cacheEnabled) store?.write(owner, key, result.value)
                    CacheFirstEvent.Updated(result.value)
                }
            }
        }
    }

    /**
     * 乐观改写：先用 [localTransform] 改本地值，再发 [request]；请求失败或超过 timeoutMillis
     * （以 [onReqTimeoutError] 作错误）时，owner 未变则把本地值退回改写前。
     */
    suspend fun <E, R> mutate(
        key: String = "default",
        localTransform: (T?) -> T?,
        request: suspend () -> Either<E, R>,
        onReqTimeoutError: () -> E,
    ): Either<E, R> {
        val owner = ownerKey()
        // before is taken ahead of the local edit. With no owner there is neither an edit nor a
        // rollback, but the request is still sent.
        val before = owner?.let { held(it, key) }
        if (owner != null) updateLocalIfOwner(owner, key, localTransform)
        // withTimeoutOrNull cancels the request after timeoutMillis, and onReqTimeoutError
        // supplies the Left.
        val result = withTimeoutOrNull(timeoutMillis) { request() } ?: Either.Left(onReqTimeoutError())
        // Rolls back only on Left and only while the account is unchanged, so another account's
        // data is never overwritten.
        if (result is Either.Left && owner != null && ownerKey() == owner) {
            // A null before means nothing was held, so the edit is undone by removing the slot.
            // Otherwise the old Held, with its old fetchedAt, goes back into memory and its value
            // into the store. The store's fetchedAt is not rewritten.
            if (before == null) remove(owner, key) else put(owner, key, before).also { write(owner, key, before.value) }
        }
        return result
    }

    /** 用 [transform] 改写当前 owner 下的值（null 即删除），返回改写后的值；无 owner 时返回 null。 */
    fun updateLocal(key: String = "default", transform: (T?) -> T?): T? {
        val owner = ownerKey() ?: return null
        return apply(owner, key, transform)
    }

    /** 仅当当前 owner 仍是 [expectedOwner] 时改写，返回是否改写。 */
    fun updateLocalIfOwner(expectedOwner: String, key: String = "default", transform: (T?) -> T?): Boolean {
        if (ownerKey() != expectedOwner) return false
        apply(expectedOwner, key, transform)
        return true
    }

    /** 放下内存里的值并从注册表注销；[store] 中的值保留。 */
    fun release() {
        CacheFirstLoaderRegistry.unregister(name, this)
        // After this, the instance still works and refills memory from the store on use, but the
        // registry no longer finds it.
        synchronized(lock) { memory.clear() }
    }

    private fun apply(owner: String, key: String, transform: (T?) -> T?): T? {
        val current = held(owner, key)
        // transform gets null when neither memory nor store holds a value. A null result removes
        // the slot from both.
        val next = transform(current?.value)
        if (next == null) {
            remove(owner, key)
        } else {
            // A local edit keeps the earlier fetchedAt, so the edit alone does not make the value
            // look freshly fetched.
            put(owner, key, Held(next, current?.fetchedAt))
            write(owner, key, next)
        }
        return next
    }

    private fun held(owner: String, key: String): Held<T>? {
        val slot = slotKey(owner, key)
        // A memory hit returns without touching the store.
        synchronized(lock) { memory[slot] }?.let { return it }
        if (!cacheEnabled) return null
        // A store read that throws counts as a miss.
        val stored = runCatching { store?.read(owner, key) }.getOrNull() ?: return null
        // The fetch time is read separately, and a failure there leaves it null.
        val held = Held(stored, runCatching { store?.readFetchedAt(owner, key) }.getOrNull())
        // getOrPut keeps an entry another thread put in the meantime, though this call still
        // returns its own Held.
        synchronized(lock) { memory.getOrPut(slot) { held } }
        return held
    }

    // Fresh means a PageEnter check would not fetch now.
    private fun isFresh(held: Held<T>): Boolean =
        !refreshPolicy.shouldCheck(CacheCheckTrigger.PageEnter, held.fetchedAt, nowMillis())

    private fun put(owner: String, key: String, held: Held<T>) {
        synchronized(lock) { memory[slotKey(owner, key)] = held }
    }

    private fun write(owner: String, key: String, value: T) {
        // Store write failures are swallowed.
        if (cacheEnabled) runCatching { store?.write(owner, key, value) }
    }

    private fun remove(owner: String, key: String) {
        synchronized(lock) { memory.remove(slotKey(owner, key)) }
        if (cacheEnabled) runCatching {
            store?.remove(owner, key)
            store?.removeFetchedAt(owner, key)
        }
    }

    // Owner and key are joined with a NUL character, so two pairs give the same slot only if a
    // part itself contains NUL.
    private fun slotKey(owner: String, key: String) = "$owner\u0000$key"

    companion object {
        /** 账号维度的 owner：已登录为 `user:<id>`，否则 `guest`。 */
        fun accountOwner(loginState: () -> LoginState): () -> String = { AccountOwnerKey.of(loginState()) }

        /** 设备维度的 owner：登录与否都是同一份。 */
        val deviceOwner: () -> String = { "device" }
    }
}

/** 存活的 [CacheFirstLoader] 按名字登记，供没有持有加载器的地方改写其本地值。 */
object CacheFirstLoaderRegistry {
    /**
     * Loaders stay referenced here until they unregister, which happens in release.
     */
    private val loaders = HashMap<String, CacheFirstLoader<*>>()

    /**
     * A later registration under the same name replaces the earlier one.
     */
    internal fun register(name: String, loader: CacheFirstLoader<*>) = synchronized(loaders) { loaders[name] = loader }

    internal fun unregister(name: String, loader: CacheFirstLoader<*>) = synchronized(loaders) {
        // The identity check stops an older loader's release from removing a newer loader that
        // took the name.
        if (loaders[name] === loader) loaders.remove(name)
    }

    /** 有名为 [name] 的存活加载器且其 owner 仍是 [owner] 时改写并返回 true。 */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> updateLocalByName(name: String, owner: String, key: String, change: (T?) -> T?): Boolean {
        // Returns false when no loader has the name.
        val loader = synchronized(loaders) { loaders[name] } as? CacheFirstLoader<T> ?: return false
        return loader.updateLocalIfOwner(owner, key, change)
    }
}
