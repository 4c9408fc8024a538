/*
 * Keeps one CompletableDeferred per key in a map guarded by a single lock. The first caller
 * inserts the placeholder and runs the signer through complete, and later callers await the same
 * deferred. complete removes the entry before failing the deferred, on an exception or on a Left
 * when cacheFailures is false, so retrying waiters insert a fresh placeholder. Successful entries
 * are never removed by this class.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement

/**
 * Lua `server_sign` 签名缓存：同 key 只签一次；进行中的签名被后来者等待（单飞）。
 * [cacheFailures] 为 false 时失败结果不留在缓存里，下一次同 key 重新签名。
 */
class LuaSignCache(
    private val cacheFailures: Boolean = true,
) {
    /** 签名的全部入参加命名空间（登录与会员态），任一不同都不复用。 */
    data class Key(
        val videoId: String,
        val playerCode: String,
        val episodeNum: Int,
        val action: String,
        val params: String,
        val adToken: String?,
        val adSignature: String?,
        val namespace: String?,
    )

    /** 结果来源：已有结果 / 等待进行中的签名 / 本次签名。 */
    enum class Source { HIT, JOINED, SIGNED }

    data class Outcome(
        val result: Either<PlaybackError, JsonElement>,
        val source: Source,
    )

    private val lock = Any()
    /**
     * A map entry means a signing is in progress or finished. Its presence alone blocks a second
     * signer.
     */
    private val entries = HashMap<Key, CompletableDeferred<Either<PlaybackError, JsonElement>>>()

    /** 后台预签：key 已有（或正在签）时什么也不做。 */
    suspend fun prefill(key: Key, signer: suspend () -> Either<PlaybackError, JsonElement>) {
        val deferred = synchronized(lock) {
            // Returns from prefill itself, leaving the existing or in-flight entry untouched.
            if (entries.containsKey(key)) return
            CompletableDeferred<Either<PlaybackError, JsonElement>>().also { entries[key] = it }
        }
        complete(key, deferred, signer)
    }

    suspend fun getOrSign(key: Key, call: suspend () -> Either<PlaybackError, JsonElement>): Outcome {
        var own: CompletableDeferred<Either<PlaybackError, JsonElement>>? = null
        val existing = synchronized(lock) {
            entries[key] ?: run {
                own = CompletableDeferred<Either<PlaybackError, JsonElement>>().also { entries[key] = it }
                null
            }
        }
        if (existing != null) {
            // HIT or JOINED is decided before awaiting, from whether the result was already there.
            val source = if (existing.isCompleted) Source.HIT else Source.JOINED
            val result = try {
                existing.await()
            } catch (e: Throwable) {
                // If this caller was cancelled, ensureActive throws. Otherwise the signer failed,
                // its entry is already gone, and the retry either signs anew or joins another
                // caller's attempt.
                currentCoroutineContext().ensureActive()
                return getOrSign(key, call)
            }
            return Outcome(result, source)
        }
        // own is set here, because a null existing means this call inserted the placeholder.
        return Outcome(complete(key, own!!, call), Source.SIGNED)
    }

    private suspend fun complete(
        key: Key,
        deferred: CompletableDeferred<Either<PlaybackError, JsonElement>>,
        signer: suspend () -> Either<PlaybackError, JsonElement>,
    ): Either<PlaybackError, JsonElement> {
        val result = try {
            signer()
        } catch (e: Throwable) {
            // 签名被取消或抛出：撤下占位，等待者改为各自重签。
            synchronized(lock) { if (entries[key] === deferred) entries.remove(key) }
            // This completes only after removal, so a woken waiter's retry cannot find the failed
            // deferred.
            deferred.completeExceptionally(e)
            throw e
        }
        if (result.isLeft() && !cacheFailures) {
            synchronized(lock) { if (entries[key] === deferred) entries.remove(key) }
        }
        // Current waiters still receive a Left that was not cached. Only later callers sign again.
        deferred.complete(result)
        return result
    }
}
