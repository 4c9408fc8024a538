/*
 * Memoizes successful suspend loads per key and account for ttlMs and never stores failures.
 * getOrLoad reads under the mutex, runs load without the lock, and writes back only if invalidate
 * has not bumped the generation in the meantime. Timing comes from the injected nowMillis.
 */
package com.yy.myuko.shared.data.cache

import arrow.core.Either
import java.util.HashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 软 TTL 请求缓存 — 按缓存键复用近期的成功结果,失败结果绝不缓存。
 *
 * 并发安全:内部 Mutex 保护条目 + 失效代号(generation)。
 * 时钟可注入(默认 System.currentTimeMillis())。
 */
class SoftTtlRequestCache<V>(
    private val ttlMs: Long = 60_000L,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    class Entry<V>(val value: V, val storedAtMs: Long)

    private val mutex = Mutex()
    // Bumped by invalidate; loads that began under an older value drop their result instead of
    // storing it.
    private var generation = 0L
    private val entries = HashMap<String, Entry<V>>()

    /**
     * 取缓存或执行 [load]。Right 成功结果才入缓(同代号),Left 失败绝不缓存。
     * [key] 为 null 表示调用方未提供键 → 直接走 [load] 不缓存。[uncacheable]=true 跳过缓存读取。
     */
    suspend fun <E> getOrLoad(
        key: String?,
        accountId: String?,
        uncacheable: Boolean = false,
        load: suspend () -> Either<E, V>,
    ): Either<E, V> {
        if (key == null) return load()
        // A null accountId renders as the text null, so each account gets its own entry for the
        // same key.
        val mapKey = "$key|$accountId"
        // 读 + 记录发起请求时的代号;命中且未过期直接返回。
        val startGeneration = mutex.withLock {
            if (!uncacheable) {
                val hit = entries[mapKey]
                // With ttlMs 60000 and storedAtMs 1000, a now of 60999 hits but 61000 misses; a
                // clock that moves backwards also misses.
                if (hit != null && nowMillis() - hit.storedAtMs in 0 until ttlMs) return Either.Right(hit.value)
            }
            generation
        }
        // Runs outside the lock, so concurrent misses on one key each call load.
        val result = load()
        if (result !is Either.Right) return result // Left(失败)绝不缓存
        val value = result.value
        // 写入仅当代号未变(请求期间未被 invalidate),防失效后回写旧值。
        mutex.withLock { if (generation == startGeneration) entries[mapKey] = Entry(value, nowMillis()) }
        return result
    }

    /** 全局失效:清空全部条目并递增代号(令在途请求结果不得回写)。 */
    suspend fun invalidate() {
        mutex.withLock { generation++; entries.clear() }
    }

    companion object
}
